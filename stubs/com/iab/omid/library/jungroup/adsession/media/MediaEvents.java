// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.adsession.media;

import com.iab.omid.library.jungroup.adsession.AdSession;
import com.iab.omid.library.jungroup.adsession.l_2;
import com.iab.omid.library.jungroup.d.d_2;

/** Media events of a session, published through the session's state publisher. */
public final class MediaEvents {
    /** The session. */
    public final l_2 a;

    public MediaEvents(AdSession adSession) {
        d_2.a("AdSession is null", adSession);
        this.a = (l_2) adSession;
    }

    /** Playback start; throws IllegalArgumentException for a volume outside 0..1. */
    public void a(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Invalid Media volume");
        }
        d_2.a(a);
        a.e.a("start");
    }

    /** The user interacted with the ad. */
    public void a() {
        d_2.a(a);
        a.e.a("adUserInteraction");
    }
}
