package util;

import android.content.Context;
import android.content.SharedPreferences;

public class ProPreferences {
    private final SharedPreferences prefs;

    public ProPreferences(Context context) {
        prefs = context.getSharedPreferences("ProPreferences", Context.MODE_PRIVATE);
    }

    public boolean isPro() {
        return prefs.getBoolean("isPro", false);
    }

    public void setPro(boolean pro) {
        prefs.edit().putBoolean("isPro", pro).apply();
    }
}
