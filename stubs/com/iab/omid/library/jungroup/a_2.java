// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
// Holds the SDK's activation: `a_2.a.a` is the activated flag the draratix code checks.
package com.iab.omid.library.jungroup;

import android.content.Context;

import com.iab.omid.library.jungroup.b.g_2;
import com.iab.omid.library.jungroup.d.d_2;

public final class a_2 {
    /** The SDK's activation state. */
    public static final Activation a = new Activation();

    private a_2() {
    }

    public static final class Activation {
        /** True once the SDK is activated; sessions can be created only then. */
        public volatile boolean a;

        /** Activates the SDK (idempotent): keeps the application context for the settings observer. */
        public synchronized void a(Context context) {
            d_2.a("Application Context cannot be null", context);
            if (!a) {
                g_2.a().a(context);
                a = true;
            }
        }
    }
}
