package com.draratix.android.sdk.utility

import android.util.Log

/**
 * The SDK's logger; everything goes to android.util.Log under one tag.
 */
object DraraTixLog {
    /**
     * Filter logcat by this tag to see only the SDK's messages.
     */
    private const val TAG = "DraraTix"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
