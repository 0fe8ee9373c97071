// Stand-in for Tencent MMKV (com.tencent:mmkv): its native library cannot load on the JVM, so values are kept in the context's SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * One store per id, kept in the SharedPreferences file "mmkv_<id>". The file is looked up from the
 * context given to the latest initialize at every call, so an instance outlives a new Application.
 */
class MMKV private constructor(private val id: String) {
    private val prefs: SharedPreferences
        get() = (context ?: throw IllegalStateException("MMKV.initialize was not called"))
            .getSharedPreferences("mmkv_$id", Context.MODE_PRIVATE)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun decodeString(key: String): String? = decodeString(key, null)

    // Values are read by type without throwing, so a key written with another type gives the default.
    fun decodeString(key: String, defaultValue: String?): String? =
        prefs.all[key] as? String ?: defaultValue

    fun decodeLong(key: String, defaultValue: Long): Long =
        (prefs.all[key] as? Number)?.toLong() ?: defaultValue

    fun decodeBool(key: String, defaultValue: Boolean): Boolean =
        prefs.all[key] as? Boolean ?: defaultValue

    fun getInt(key: String, defValue: Int): Int = (prefs.all[key] as? Number)?.toInt() ?: defValue

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun clearAll() {
        prefs.edit().clear().commit()
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2

        @Volatile
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context) {
            this.context = context.applicationContext ?: context
        }

        @JvmStatic
        fun mmkvWithID(id: String, mode: Int): MMKV = MMKV(id)
    }
}
