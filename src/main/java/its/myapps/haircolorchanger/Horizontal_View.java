package its.myapps.haircolorchanger;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

// The horizontal colour lists of MainActivity.
public class Horizontal_View extends Gallery {

    public Horizontal_View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
