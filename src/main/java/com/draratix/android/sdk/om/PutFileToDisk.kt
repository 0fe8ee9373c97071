/*
 * Writes content to fileName inside the draratix_omsdk cache folder, and first wipes whatever that
 * folder held.
 */
package com.draratix.android.sdk.om

import android.content.Context
import com.draratix.android.sdk.utility.DraraTixLog
import java.io.File

internal fun putFileToDisk(context: Context, fileName: String, content: String) {
    // Same draratix_omsdk cache folder that openFile reads from.
    val filePath = "${context.cacheDir.absolutePath}/draratix_omsdk/"
    with(File(filePath)) {
        // Deleting the whole folder means only the last written file remains; writing b after a
        // leaves only b.
        if (exists()) {
            DraraTixLog.d("Cleaning cache directory successful = ${deleteRecursively()}")
        }
        // The mkdir result is ignored; the write below runs either way.
        mkdir()
        filePath.let { path ->
            File(path, fileName).writeText(content)
        }
    }
}
