// Stand-in for the IAB OM SDK (Open Measurement, com.iab.omid.library.jungroup); not the real SDK.
// The session implementation: plain state only (no real measurement).
package com.iab.omid.library.jungroup.adsession;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.iab.omid.library.jungroup.b.b_2;
import com.iab.omid.library.jungroup.b.f_2;
import com.iab.omid.library.jungroup.b.g_2;
import com.iab.omid.library.jungroup.d.d_2;
import com.iab.omid.library.jungroup.publisher.AdSessionStatePublisher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class l_2 extends AdSession {
    final AdSessionConfiguration a;
    final AdSessionContext b;
    /** The friendly obstructions. */
    public final List<ObstructionRecord> c = new ArrayList<>();
    /** The ad view (a weak reference; empty until registered). */
    public WeakReference<View> d = new WeakReference<>(null);
    /** The session's state publisher (its bridge to the ad's WebView); null once finished. */
    public AdSessionStatePublisher e;
    /** Started. */
    public boolean f;
    /** Finished. */
    public boolean g;

    /** Throws IllegalStateException when the SDK is not activated. */
    public l_2(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!com.iab.omid.library.jungroup.a_2.a.a) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        this.a = configuration;
        this.b = context;
        this.e = new AdSessionStatePublisher(context.webView);
    }

    /** Start: marks the session started and registers it (all and active sessions). */
    @Override
    public void a() {
        if (f || g) {
            return;
        }
        f = true;
        com.iab.omid.library.jungroup.b.a_2 registry = com.iab.omid.library.jungroup.b.a_2.c;
        boolean firstActive = registry.b.isEmpty();
        if (!registry.a.contains(this)) {
            registry.a.add(this);
        }
        registry.b.add(this);
        // The first active session starts the observers and the tree walker (finishSession of the
        // last one stops them).
        if (firstActive) {
            g_2 manager = g_2.a();
            if (manager.d == null && b.webView != null) {
                manager.a(b.webView.getContext());
            }
            if (manager.d != null) {
                manager.d.a.getContentResolver().registerContentObserver(
                        Settings.System.CONTENT_URI, true, manager.d);
            }
            b_2 state = b_2.d;
            state.a = true;
            state.b = true;
            state.c = com.iab.omid.library.jungroup.walking.b_2.h;
            Handler handler = new Handler(Looper.getMainLooper());
            com.iab.omid.library.jungroup.walking.b_2.j = handler;
            handler.post(com.iab.omid.library.jungroup.walking.b_2.l);
        }
        f_2.a(e.c(), "startSession");
    }

    /** Adds a friendly obstruction once (by reference); ignored once finished. */
    @Override
    public void a(View view, FriendlyObstructionPurpose purpose) {
        if (g) {
            return;
        }
        d_2.a("FriendlyObstruction is null", view);
        d_2.a("FriendlyObstructionPurpose is null", purpose);
        for (ObstructionRecord record : c) {
            if (record.a.get() == view) {
                return;
            }
        }
        c.add(new ObstructionRecord(view, purpose));
    }

    /** Registers the ad view. */
    public void a(View view) {
        d = new WeakReference<>(view);
    }
}
