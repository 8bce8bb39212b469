// Stand-in for Google Analytics v2's (obfuscated) activity tracker as MainActivity calls it: tracks nothing.
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;

public final class l {
    private static final l INSTANCE = new l();

    public static l a(Context context) {
        return INSTANCE;
    }

    public void a(Activity activity) {
    }

    public void b(Activity activity) {
    }
}
