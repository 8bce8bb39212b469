package its.myapps.haircolorchanger;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

public class AnalyticsApplication extends Application {
    static final String CONSENT_ANSWERED = "consent_answered";

    // Stores the answer of the consent screen; LauncherActivity skips that screen once it is stored.
    public void saveConsent(boolean personalized, long time, Context context, boolean answered) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("consent_personalized", personalized)
                .putLong("consent_time", time)
                .putBoolean(CONSENT_ANSWERED, answered)
                .apply();
    }
}
