// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.walking;

/** Posted when walking stops: resets the walker on the main thread. */
public final class a_2 implements Runnable {
    private final b_2 a;

    public a_2(b_2 walker) {
        this.a = walker;
    }

    @Override
    public void run() {
        a.a.clear();
    }
}
