/*
 * Contract for OM session controllers. Implementations supply getSession, releaseSession and
 * startSession. The default methods cast the session to l_2 and read or change its fields
 * directly. Expected order is startSession, then view and obstruction registration, then
 * finishSession, which tears the session down and ends with releaseSession. Most defaults do
 * nothing when the session is null or its g flag is set.
 */
package com.draratix.android.sdk.om

import android.os.Handler
import android.view.View
import com.draratix.android.sdk.tracking.Tracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.jungroup.adsession.l_2
import org.json.JSONException
import java.util.Collections

interface OmSessionController {
    /**
     * The default returns NoOpTracker, which declares no members here.
     */
    fun createTracker(volume: Float): Tracker = NoOpTracker()

    fun getSession(): AdSession?

    fun releaseSession()

    @Throws(JSONException::class)
    fun startSession(adView: View)

    fun registerAdView(adView: View) {
        // The cast throws ClassCastException if getSession returns an AdSession that is not an
        // l_2.
        val adSession = getSession() as l_2?
        if (adSession != null && !adSession.g) {
            com.iab.omid.library.jungroup.d.d_2.a("AdView is null", adView)
            // Identity check, so registering the same view again skips the whole block.
            if (adSession.d.get() !== adView) {
                adSession.a(adView)
                adSession.e.d()
                // The view may belong to only one session, so other sessions drop it
                val sessions = Collections.unmodifiableCollection(com.iab.omid.library.jungroup.b.a_2.c.a)
                if (sessions != null && !sessions.isEmpty()) {
                    for (other in sessions) {
                        if (other !== adSession && other.d.get() === adView) {
                            other.d.clear()
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks only for null, not the g flag.
     */
    fun addFriendlyObstruction(friendlyObstruction: View, purpose: FriendlyObstructionPurpose) {
        try {
            getSession()?.a(friendlyObstruction, purpose)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error registering obstruction with error msg - ${e.localizedMessage}")
        }
    }

    fun removeFriendlyObstruction(friendlyObstruction: View) {
        try {
            val adSession = getSession() as l_2?
            if (adSession != null && !adSession.g) {
                // Matches the view by identity and removes at most one entry.
                val obstruction = adSession.c.firstOrNull { it.a.get() === friendlyObstruction }
                if (obstruction != null) {
                    adSession.c.remove(obstruction)
                }
            }
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error removing registered obstruction with error msg - ${e.localizedMessage}")
        }
    }

    fun clearObstructions() {
        val adSession = getSession() as l_2?
        if (adSession != null && !adSession.g) {
            adSession.c.clear()
        }
    }

    fun finishSession() {
        val adSession = getSession()
        if (adSession != null) {
            // The cast happens only after the null check, so finishSession works with no session
            // at all.
            val session = adSession as l_2
            if (!session.g) {
                session.d.clear()
                if (!session.g) {
                    session.c.clear()
                }
                // Once g is set, the guarded default methods become no-ops for this session.
                session.g = true
                com.iab.omid.library.jungroup.b.f_2.a(session.e.c(), "finishSession")
                val registry = com.iab.omid.library.jungroup.b.a_2.c
                // The size is read before removal. Example: with one active session, true then 0
                // runs the teardown below; with two, the size drops to 1 and the teardown is
                // skipped.
                val hadActiveSessions = registry.b.size > 0
                registry.a.remove(session)
                registry.b.remove(session)
                // Once the last active session is gone, tree walking and observers are stopped
                if (hadActiveSessions && registry.b.size <= 0) {
                    val manager = com.iab.omid.library.jungroup.b.g_2.a()
                    val treeWalker = com.iab.omid.library.jungroup.walking.b_2.h
                    val handler: Handler? = com.iab.omid.library.jungroup.walking.b_2.j
                    if (handler != null) {
                        handler.removeCallbacks(com.iab.omid.library.jungroup.walking.b_2.l)
                        // Cleared after removeCallbacks so the teardown is not repeated on the
                        // next finish.
                        com.iab.omid.library.jungroup.walking.b_2.j = null
                    }
                    treeWalker.a.clear()
                    com.iab.omid.library.jungroup.walking.b_2.i.post(com.iab.omid.library.jungroup.walking.a_2(treeWalker))
                    val state = com.iab.omid.library.jungroup.b.b_2.d
                    state.a = false
                    state.b = false
                    state.c = null
                    val observer = manager.d
                    observer.a.contentResolver.unregisterContentObserver(observer)
                }
                session.e.b()
                session.e = null
            }
        }
        // Runs even when there was no session or it was already finished, so the controller always
        // forgets its session.
        releaseSession()
    }

    class NoOpTracker : Tracker
}
