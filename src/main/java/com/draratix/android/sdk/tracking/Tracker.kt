package com.draratix.android.sdk.tracking

/**
 * Media playback callbacks of an ad. Every callback does nothing by default, so a tracker only
 * overrides the events it reports.
 */
interface Tracker {
    /**
     * Suspending, so an override can report over the network without blocking; the default returns
     * at once.
     */
    suspend fun onStart() {}

    suspend fun onPause() {}

    suspend fun onResume() {}

    suspend fun onFirstQuartile() {}

    suspend fun onMidPoint() {}

    suspend fun onThirdQuartile() {}

    suspend fun onComplete() {}

    suspend fun onClick() {}

    suspend fun onSkip() {}
}
