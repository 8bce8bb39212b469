package pro;

import android.content.Context;

import util.ProPreferences;

public class ProChecker {
    private final Context context;

    public ProChecker(Context context) {
        this.context = context;
    }

    public boolean isPro() {
        return new ProPreferences(context).isPro();
    }
}
