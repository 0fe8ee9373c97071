package com.draratix.android.sdk.om

import android.content.Context
import com.draratix.android.sdk.utility.DraraTixLog
import kotlinx.coroutines.CoroutineDispatcher

/**
 * Owns the OM SDK lifecycle: the OM SDK is activated once the cached OM script is loaded (see
 * initialize), so sessions can only be started after that.
 */
internal class DefaultOpenMeasurementController(
    val context: Context,
    val fileName: String,
    val dispatcher: CoroutineDispatcher
) {
    /**
     * The cached OM script; assigning a loaded (non-null) script activates the OM SDK, while null
     * (nothing cached) leaves it as it was.
     */
    var content: String? = null
        set(value) {
            // The field is stored before the call below, so content holds the new script even if
            // that call throws.
            field = value
            // Null keeps whatever state there was; only a loaded script triggers the call below.
            if (value != null) {
                // Activation is idempotent, so reloading the script is harmless.
                com.iab.omid.library.jungroup.a_2.a.a(context.applicationContext ?: context)
                DraraTixLog.d("OM SDK activated = ${com.iab.omid.library.jungroup.a_2.a.a}")
            }
        }
}
