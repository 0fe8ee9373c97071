// Stand-in for the FairBid ad SDK's start chain (the ad network cannot be had here): it only
// records that the app configured and started it. Not the real SDK.
package com.fyber

import android.app.Activity

/**
 * b(appId) configures, e() and d() take the SDK's options, k(activity) starts it.
 */
class a_2 private constructor(val appId: String?) {
    fun e(): a_2 = this

    fun d(): a_2 = this

    fun k(activity: Activity) {
        startedAppId = appId
    }

    companion object {
        /** The app id the SDK was started with; null while it was never started. */
        @JvmStatic
        var startedAppId: String? = null

        @JvmStatic
        fun b(appId: String?): a_2 = a_2(appId)
    }
}
