// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
package com.iab.omid.library.jungroup.b;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

/** Publishes calls to the OM script in the ad's WebView. */
public final class f_2 {
    private f_2() {
    }

    /**
     * Calls omidBridge.method(args) in the target WebView (on the main thread); does nothing when
     * the target is not a WebView (e.g. null once dropped).
     */
    public static void a(Object target, String method, Object... args) {
        if (!(target instanceof WebView)) {
            return;
        }
        WebView webView = (WebView) target;
        StringBuilder call = new StringBuilder("javascript: if(window.omidBridge!==undefined){omidBridge.")
                .append(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                call.append(',');
            }
            call.append(JSONObject.quote(String.valueOf(args[i])));
        }
        call.append(")}");
        String url = call.toString();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.loadUrl(url);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> webView.loadUrl(url));
        }
    }
}
