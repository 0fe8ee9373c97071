// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
// The SDK's argument and state checks.
package com.iab.omid.library.jungroup.d;

import com.iab.omid.library.jungroup.adsession.l_2;

public final class d_2 {
    private d_2() {
    }

    /** Throws IllegalArgumentException with msg when obj is null. */
    public static void a(String msg, Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException(msg);
        }
    }

    /** Throws IllegalStateException unless the session is started and not finished. */
    public static void a(l_2 session) {
        if (session.g) {
            throw new IllegalStateException("AdSession is finished");
        }
        if (!session.f) {
            throw new IllegalStateException("AdSession is not started");
        }
    }
}
