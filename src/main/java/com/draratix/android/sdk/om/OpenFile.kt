/*
 * Builds the File for fileName under draratix_omsdk in the app cache directory, the folder that
 * putFileToDisk writes; it only forms the path and never checks that the file exists.
 */
package com.draratix.android.sdk.om

import android.content.Context
import java.io.File

internal fun openFile(context: Context, fileName: String): File {
    val filePath = "${context.cacheDir.absolutePath}/draratix_omsdk/$fileName"
    return File(filePath)
}
