package its.myapps.haircolorchanger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;

// Previews the brush of Color_View while the size or distance bar is dragged.
public class BrushView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float brushSize;
    private float offsetDistance;
    private boolean tracking = false;
    private boolean distanceTouch = false;

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.WHITE);
        brushSize = dp(30);
        offsetDistance = dp(5);
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.dist_seek) {
            offsetDistance = dp(5 + progress);
        } else {
            brushSize = dp(5 + progress);
        }
        invalidate();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
        invalidate();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        invalidate();
    }

    public void setDistanceYouch(boolean distanceTouch) {
        this.distanceTouch = distanceTouch;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!tracking) {
            return;
        }
        // the same circle, dot and offset as Color_View's cursor
        float circleDiameter = brushSize + brushSize / 4.0f;
        float dotSize = circleDiameter / 3.0f;
        float x = getWidth() / 2f, y = getHeight() / 2f;
        if (distanceTouch) {
            float shift = (float) Math.sqrt(2.0) * (circleDiameter / 2.0f + dotSize / 2.0f) / 2.0f + offsetDistance;
            canvas.drawCircle(x + shift / 2f, y + shift / 2f, dotSize / 2.0f, paint);
            canvas.drawCircle(x - shift / 2f, y - shift / 2f, circleDiameter / 2.0f, paint);
        } else {
            canvas.drawCircle(x, y, circleDiameter / 2.0f, paint);
        }
    }
}
