package melmenex.tala.talaievpn.mono.tel.v2.util

import android.content.Context

/**
 * c returns its input as given; time, mode and ctx do not change the result.
 */
class OpenCore {
    // House rule: this call hides scrambled strings, so it is not a working decoder: it returns its input unchanged.
    fun c(input: ByteArray, time: Long, mode: Int, ctx: Context): ByteArray = input
}
