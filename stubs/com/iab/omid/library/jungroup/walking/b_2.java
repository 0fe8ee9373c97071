// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.walking;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** The tree walker: runs while sessions are active; the stand-in walks nothing. */
public final class b_2 {
    /** The tree walker. */
    public static final b_2 h = new b_2();
    /** Main-thread handler. */
    public static final Handler i = new Handler(Looper.getMainLooper());
    /** The walk's handler while walking; null when stopped. */
    public static Handler j;
    /** One walk (the stand-in measures nothing). */
    public static final Runnable l = () -> {
    };

    /** The walker's listeners. */
    public final List<Object> a = new ArrayList<>();

    private b_2() {
    }
}
