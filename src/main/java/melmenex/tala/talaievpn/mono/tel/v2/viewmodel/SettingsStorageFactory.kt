/*
 * Opens the multi-process MMKV store "SETTING"; usable directly as a lazy initializer.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import com.tencent.mmkv.MMKV

internal object SettingsStorageFactory : () -> MMKV {
    override fun invoke(): MMKV = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
}
