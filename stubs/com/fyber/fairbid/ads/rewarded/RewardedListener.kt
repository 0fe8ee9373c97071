// Stand-in for the FairBid ad SDK (the ad network cannot be had here). Not the real SDK.
package com.fyber.fairbid.ads.rewarded

import com.fyber.fairbid.ads.ImpressionData

interface RewardedListener {
    fun onAvailable(placementId: String)
    fun onClick(placementId: String)
    fun onCompletion(placementId: String, userRewarded: Boolean)
    fun onHide(placementId: String)
    fun onRequestStart(placementId: String, requestId: String)
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onShowFailure(placementId: String, impressionData: ImpressionData)
    fun onUnavailable(placementId: String)
}
