// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.adsession;

import android.view.View;

/** An ad session; the only implementation is l_2. */
public abstract class AdSession {
    /** Starts the session. */
    public abstract void a();

    /** Adds a friendly obstruction (a view over the ad that does not count against viewability). */
    public abstract void a(View view, FriendlyObstructionPurpose purpose);
}
