// Stand-in for the FairBid ad SDK's interstitials (the ad network cannot be had here). Not the
// real SDK: a request never fills (onUnavailable) unless a test's own call to fill() says so; a
// shown ad is closed at once.
package com.fyber.fairbid.ads

import android.app.Activity
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import java.util.UUID

object Interstitial {
    private var listener: InterstitialListener? = null
    private val filled = mutableSetOf<String>()

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }

    @JvmStatic
    fun disableAutoRequesting(placementId: String) {}

    @JvmStatic
    fun isAvailable(placementId: String) = placementId in filled

    @JvmStatic
    fun request(placementId: String) {
        listener?.onRequestStart(placementId, UUID.randomUUID().toString())
        if (placementId in filled) listener?.onAvailable(placementId) else listener?.onUnavailable(placementId)
    }

    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        if (!filled.remove(placementId)) {
            listener?.onShowFailure(placementId, ImpressionData())
            return
        }
        listener?.onShow(placementId, ImpressionData())
        listener?.onHide(placementId)
    }

    /** For tests only: the next request of this placement fills. */
    @JvmStatic
    fun fill(placementId: String) {
        filled.add(placementId)
    }
}
