package melmenex.tala.talaievpn.mono.tel.v2.util

import android.content.Context
import android.util.Base64
import androidx.appcompat.app.AppCompatDelegate
import com.tencent.mmkv.MMKV

object Utils {
    private val base64Text = Regex("[A-Za-z0-9+/_-]+")

    fun stopVService(ctx: Context) {
        // Code 4 is the stop message; its reply is 41.
        MessageUtil.sendMsg2Service(ctx, 4, "")
    }

    /**
     * Base64 (standard or URL-safe, padding and whitespace optional) to UTF-8 text; "" when the
     * text is not base64.
     */
    fun decode(text: String): String {
        // Whitespace and trailing = are removed before the check; e.g. "aGk=\n" becomes "aGk".
        val clean = text.replace(Regex("\\s"), "").trimEnd('=')
        // Characters outside both alphabets give "", and so does empty input, because + needs at
        // least one character.
        if (!base64Text.matches(clean)) return ""
        // Any - or _ selects the URL-safe alphabet; otherwise the standard one is used.
        val flags = if (clean.contains('-') || clean.contains('_')) Base64.URL_SAFE else Base64.DEFAULT
        return try {
            // Invalid input throws IllegalArgumentException, which is turned into "".
            String(Base64.decode(clean, flags), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

    /**
     * Applies pref_ui_mode_night of the settings store: "1" light, "2" dark, otherwise the system's.
     */
    fun setNightMode(ctx: Context) {
        val mode = MMKV.mmkvWithID(MmkvManager.ID_SETTING, MMKV.MULTI_PROCESS_MODE)
            .decodeString("pref_ui_mode_night", "0")
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                "1" -> AppCompatDelegate.MODE_NIGHT_NO
                "2" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
