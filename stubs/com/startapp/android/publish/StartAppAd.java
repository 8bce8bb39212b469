// Stand-in for the StartApp ad SDK's StartAppAd: shows no ads.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
