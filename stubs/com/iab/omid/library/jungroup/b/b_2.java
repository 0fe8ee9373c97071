// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.b;

/** Observing state: on while at least one session is active. */
public final class b_2 {
    public static final b_2 d = new b_2();

    /** Observing. */
    public boolean a;
    /** The app is taken as in the foreground while observing. */
    public boolean b;
    /** The state listener (the tree walker while observing). */
    public Object c;

    private b_2() {
    }
}
