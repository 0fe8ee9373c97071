package com.draratix.android.sdk.om

import android.content.Context
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.IOException

/**
 * Reads the OM script that putFileToDisk cached, from the path openFile builds. Returns null when
 * nothing is cached or the file cannot be read; the caller assigns the result to the controller.
 */
@Suppress("UNUSED_PARAMETER")
internal fun loadContent(
    context: Context,
    controller: DefaultOpenMeasurementController,
    fileName: String
): String? {
    val file = openFile(context, fileName)
    // A missing path and a directory both count as nothing cached.
    if (!file.isFile) {
        DraraTixLog.d("No cached OM script at ${file.absolutePath}")
        return null
    }
    // Only IOException is caught; readText reads the file as UTF-8.
    return try {
        file.readText()
    } catch (e: IOException) {
        DraraTixLog.e("Error reading cached OM script with error msg - ${e.localizedMessage}")
        null
    }
}
