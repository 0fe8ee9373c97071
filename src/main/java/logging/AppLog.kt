package logging

import android.util.Log

/**
 * The app's one logger; every message goes to android.util.Log under one tag.
 */
object AppLog {
    private const val TAG = "melmenex.tala.talaievpn.mono.tel"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun exception(e: Throwable) {
        // Passes the throwable, so its stack trace is logged with the message.
        Log.e(TAG, e.message, e)
    }
}
