// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.b;

import com.iab.omid.library.jungroup.adsession.l_2;

import java.util.ArrayList;

/** The session registry. */
public final class a_2 {
    public static final a_2 c = new a_2();

    /** All sessions (registered when started, removed when finished). */
    public final ArrayList<l_2> a = new ArrayList<>();
    /** Active (started, not finished) sessions. */
    public final ArrayList<l_2> b = new ArrayList<>();

    private a_2() {
    }
}
