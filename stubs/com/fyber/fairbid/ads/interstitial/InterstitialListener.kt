// Stand-in for the FairBid ad SDK (the ad network cannot be had here). Not the real SDK.
package com.fyber.fairbid.ads.interstitial

import com.fyber.fairbid.ads.ImpressionData

interface InterstitialListener {
    fun onAvailable(placementId: String)
    fun onRequestStart(placementId: String, requestId: String)
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onShowFailure(placementId: String, impressionData: ImpressionData)
    fun onHide(placementId: String)
    fun onClick(placementId: String)
    fun onUnavailable(placementId: String)
}
