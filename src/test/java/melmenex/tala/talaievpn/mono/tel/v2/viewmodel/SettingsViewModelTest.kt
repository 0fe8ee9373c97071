/*
 * Checks that SettingsViewModel, after startListenPreferenceChange, copies changes in the default
 * SharedPreferences into the "SETTING" MMKV store and applies the night mode. It also checks that
 * this stops once its ViewModelStore is cleared.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.preference.PreferenceManager
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    @Test
    fun mirrorsPreferencesIntoSettingStoreUntilCleared() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val store = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        val owner = ViewModelStore()
        // The view model comes from a private ViewModelStore, so owner.clear() later runs its
        // onCleared.
        ViewModelProvider(owner, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[SettingsViewModel::class.java]
            .startListenPreferenceChange()

        prefs.edit().putBoolean("pref_speed_enabled", true).putBoolean("pref_sniffing_enabled", false)
            .putString("pref_remote_dns", "1.1.1.1").putString("pref_mux_concurency", "4").commit()
        // The values can be asserted right after commit, so the mirroring runs during the commit
        // call on this thread. Booleans stay booleans and strings stay strings.
        assertEquals(true, store.decodeBool("pref_speed_enabled", false))
        assertEquals(false, store.decodeBool("pref_sniffing_enabled", true))
        assertEquals("1.1.1.1", store.decodeString("pref_remote_dns"))
        assertEquals("4", store.decodeString("pref_mux_concurency"))

        prefs.edit().remove("pref_speed_enabled").remove("pref_sniffing_enabled").remove("pref_remote_dns")
            .remove("pref_mux_concurency").commit()
        // A removed key writes its default into the store: speed false, sniffing true, remote DNS
        // empty and mux concurrency "8".
        assertEquals(false, store.decodeBool("pref_speed_enabled", true))
        assertEquals(true, store.decodeBool("pref_sniffing_enabled", false))
        assertEquals("", store.decodeString("pref_remote_dns"))
        assertEquals("8", store.decodeString("pref_mux_concurency"))

        prefs.edit().putString("pref_ui_mode_night", "2").commit()
        // The preference string "2" gives MODE_NIGHT_YES and "1" gives MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        prefs.edit().putString("pref_ui_mode_night", "1").commit()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        owner.clear()
        prefs.edit().putString("pref_remote_dns", "9.9.9.9").putString("pref_ui_mode_night", "2").commit()
        // After clear, new writes reach neither the store nor the night mode.
        assertEquals("", store.decodeString("pref_remote_dns"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is process-wide static state, so it is reset for the tests that
        // follow.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }
}
