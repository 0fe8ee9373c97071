// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.b;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/** Holds the settings observer that runs while sessions are active. */
public final class g_2 {
    private static final g_2 INSTANCE = new g_2();

    /** The settings observer; set at activation. */
    public SettingsObserver d;

    private g_2() {
    }

    public static g_2 a() {
        return INSTANCE;
    }

    /** Creates the observer over the application context (once). */
    public synchronized void a(Context context) {
        if (d == null) {
            Context app = context.getApplicationContext();
            d = new SettingsObserver(app != null ? app : context);
        }
    }

    /** Registered on the settings while sessions are active; it does nothing on a change. */
    public static final class SettingsObserver extends ContentObserver {
        public final Context a;

        SettingsObserver(Context context) {
            super(new Handler(Looper.getMainLooper()));
            this.a = context;
        }
    }
}
