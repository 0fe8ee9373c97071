// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.publisher;

import android.webkit.WebView;

import com.iab.omid.library.jungroup.b.f_2;

import java.lang.ref.WeakReference;

/** A session's bridge to its ad's WebView (the type of l_2.e). */
public class AdSessionStatePublisher {
    private final WeakReference<WebView> a;

    public AdSessionStatePublisher(WebView webView) {
        this.a = new WeakReference<>(webView);
    }

    /** Publishes a media event (pause, resume, ...). */
    public void a(String event) {
        f_2.a(c(), "publishMediaEvent", event);
    }

    /** Drops the WebView. */
    public void b() {
        a.clear();
    }

    /** The WebView; null once dropped. */
    public WebView c() {
        return a.get();
    }

    /** A new ad view was registered: the stand-in keeps no per-view state to reset. */
    public void d() {
    }
}
