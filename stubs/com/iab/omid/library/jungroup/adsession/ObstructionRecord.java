// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.adsession;

import android.view.View;

import java.lang.ref.WeakReference;

/** One friendly obstruction of a session (an entry of l_2.c). */
public final class ObstructionRecord {
    /** The obstructing view. */
    public final WeakReference<View> a;
    public final FriendlyObstructionPurpose b;

    ObstructionRecord(View view, FriendlyObstructionPurpose purpose) {
        this.a = new WeakReference<>(view);
        this.b = purpose;
    }
}
