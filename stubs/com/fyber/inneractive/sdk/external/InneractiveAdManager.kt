// Stand-in for the Inneractive part of the FairBid ad SDK (the ad network cannot be had here).
// Not the real SDK: its settings calls do nothing.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    @JvmStatic
    fun setLogLevel(level: Int) {}

    @JvmStatic
    fun setGdprConsent(consent: Boolean) {}

    @JvmStatic
    fun currentAudienceIsAChild() {}
}
