/*
 * Copies changed default SharedPreferences values into the "SETTING" MMKV store, reading each key
 * with the type and default of its group. Any key not listed here is ignored. A night-mode change
 * also reapplies the night mode through Utils. Nothing is copied until startListenPreferenceChange
 * registers the listener, and onCleared removes it again.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager

import melmenex.tala.talaievpn.mono.tel.v2.util.Utils

class SettingsViewModel(application: Application) : AndroidViewModel(application), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The store is opened on the first preference change, not when the ViewModel is built.
     */
    private val settingsStorage by lazy(SettingsStorageFactory)

    // Mirrors changed preferences into the MMKV settings storage
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        Log.d("melmenex.tala.talaievpn.mono.tel", "Observe settings changed: $key")
        // A null key matches no branch, so nothing is written.
        when (key) {
            "pref_sniffing_enabled" -> {
                // Sniffing is the only flag that defaults to true when the key is absent.
                settingsStorage.encode(key, sharedPreferences.getBoolean(key, true))
            }

            "pref_speed_enabled",
            "pref_route_only_enabled",
            "pref_local_dns_enabled",
            "pref_fake_dns_enabled",
            "pref_proxy_sharing_enabled",
            "pref_allow_insecure",
            "pref_mux_enabled",
            "pref_per_app_proxy",
            "pref_bypass_apps",
            "pref_fragment_enabled",
            "pref_prefer_ipv6",
            "pref_auto_update_subscription",
            "pref_confirm_remove",
            "pref_start_scan_immediate" -> {
                // If one of these keys is missing, false is written to MMKV.
                settingsStorage.encode(key, sharedPreferences.getBoolean(key, false))
            }

            "pref_remote_dns",
            "pref_domestic_dns",
            "pref_local_dns_port",
            "pref_vpn_dns",
            "pref_mode",
            "pref_ui_mode_night",
            "pref_socks_port",
            "pref_http_port",
            "pref_language",
            "pref_routing_domain_strategy",
            "pref_routing_mode",
            "pref_v2ray_routing_agent",
            "pref_v2ray_routing_blocked",
            "pref_v2ray_routing_direct",
            "pref_mux_xudp_quic",
            "pref_delay_test_url",
            "pref_fragment_packets",
            "pref_fragment_length",
            "pref_fragment_interval",
            "pref_auto_update_interval",
            "pref_core_loglevel" -> {
                // These values stay strings in MMKV, even port numbers.
                settingsStorage.encode(key, sharedPreferences.getString(key, ""))
            }

            "pref_mux_xudp_concurency", "pref_mux_concurency" -> {
                // Concurrency counts are kept as strings and default to "8" when absent.
                settingsStorage.encode(key, sharedPreferences.getString(key, "8"))
            }
        }

        // This is kept apart from the first when, so the MMKV write for this key always happens
        // before the night mode is applied.
        when (key) {
            "pref_ui_mode_night" -> {
                Utils.setNightMode(getApplication())
            }
        }
    }

    /**
     * Until this runs, preference changes never reach MMKV.
     */
    fun startListenPreferenceChange() {
        // onCleared must unregister through the same getDefaultSharedPreferences(getApplication()) call.
        PreferenceManager.getDefaultSharedPreferences(getApplication()).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCleared() {
        // Unregistering here stops callbacks from reaching a ViewModel that has been cleared.
        PreferenceManager.getDefaultSharedPreferences(getApplication()).unregisterOnSharedPreferenceChangeListener(this)
        Log.i("melmenex.tala.talaievpn.mono.tel", "Settings ViewModel is cleared")
        super.onCleared()
    }
}
