package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import com.tencent.mmkv.MMKV

import pd.a_2

internal object SettingsStorageFactory : a_2<MMKV> {
    /**
     * Backs SettingsViewModel; multi-process mode lets other processes read the mirrored settings.
     */
    override fun invoke(): MMKV = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
}
