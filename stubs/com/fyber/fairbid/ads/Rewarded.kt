// Stand-in for the FairBid ad SDK's rewarded ads (the ad network cannot be had here). Not the
// real SDK: it only keeps the listener the app sets.
package com.fyber.fairbid.ads

import com.fyber.fairbid.ads.rewarded.RewardedListener

object Rewarded {
    private var listener: RewardedListener? = null

    @JvmStatic
    fun setRewardedListener(listener: RewardedListener) {
        this.listener = listener
    }

    @JvmStatic
    fun disableAutoRequesting(placementId: String) {}
}
