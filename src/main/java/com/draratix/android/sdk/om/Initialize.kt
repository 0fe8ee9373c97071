/*
 * Loads the controller's content on its own dispatcher with loadContent and stores the result in
 * content; the caller suspends until loading finishes.
 */
package com.draratix.android.sdk.om

import kotlinx.coroutines.withContext

internal suspend fun DefaultOpenMeasurementController.initialize() {
    content = withContext(dispatcher) {
        loadContent(context, this@initialize, fileName)
    }
}
