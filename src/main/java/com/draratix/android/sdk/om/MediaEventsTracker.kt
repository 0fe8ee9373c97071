/*
 * Forwards video playback callbacks to the OM MediaEvents object it was given. Each callback logs
 * its name at debug level, makes one call, and logs the exceptions it catches instead of
 * rethrowing them. Start and click call methods on mediaEvents itself. Pause, resume, the
 * quartiles, midpoint, complete and skip first call d_2.a with mediaEvents.a, then pass an event
 * name to mediaEvents.a.e.a.
 */
package com.draratix.android.sdk.om

import com.draratix.android.sdk.tracking.Tracker
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import com.iab.omid.library.jungroup.d.d_2

internal class MediaEventsTracker(
    private val mediaEvents: MediaEvents,
    private val volume: Float
) : Tracker {
    override suspend fun onStart() {
        DraraTixLog.d("onStart")
        try {
            // Catches both IllegalArgumentException and IllegalStateException, while the
            // name-based events below catch only IllegalStateException.
            mediaEvents.a(volume)
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video start with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onPause() {
        DraraTixLog.d("onPause")
        try {
            d_2.a(mediaEvents.a)
            // Event names are literal strings; the same two-call pattern repeats in each method
            // below, and only the string differs.
            mediaEvents.a.e.a("pause")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video pause with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onResume() {
        DraraTixLog.d("onResume")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("resume")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video resume with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onFirstQuartile() {
        DraraTixLog.d("onFirstQuartile")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("firstQuartile")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video firstQuartile with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onMidPoint() {
        DraraTixLog.d("onMidPoint")
        try {
            d_2.a(mediaEvents.a)
            // The name is "midpoint", in lower case, even though the method is onMidPoint.
            mediaEvents.a.e.a("midpoint")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video midpoint with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onThirdQuartile() {
        DraraTixLog.d("onThirdQuartile")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("thirdQuartile")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video thirdQuartile with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onComplete() {
        DraraTixLog.d("onComplete")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("complete")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video complete with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onClick() {
        DraraTixLog.d("onClick")
        try {
            // Uses the no-argument a() rather than a named event, and catches
            // IllegalArgumentException as well.
            mediaEvents.a()
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        } catch (e: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${e.localizedMessage}")
        }
    }

    override suspend fun onSkip() {
        DraraTixLog.d("onSkip")
        try {
            d_2.a(mediaEvents.a)
            // Skip is reported under the name "skipped".
            mediaEvents.a.e.a("skipped")
        } catch (e: IllegalStateException) {
            DraraTixLog.e("Error notifying video skipped with error msg - ${e.localizedMessage}")
        }
    }
}
