package melmenex.tala.talaievpn.mono.tel.v2.util

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import melmenex.tala.talaievpn.mono.tel.v2.dto.ServerConfig
import java.util.UUID

/**
 * Stored servers: the guid list and the selected guid live in the main store, each server's
 * config as JSON in the server store under its guid.
 */
object MmkvManager {
    const val ID_MAIN = "MAIN"
    const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    const val ID_SERVER_RAW = "SERVER_RAW"
    const val ID_SETTING = "SETTING"
    const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    const val KEY_ANG_CONFIGS = "ANG_CONFIGS"

    /**
     * Multi-process mode, so every process of the app reads and writes the same stores.
     */
    val mainStorage: MMKV by lazy { MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE) }
    private val serverStorage: MMKV by lazy { MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE) }
    private val serverRawStorage: MMKV by lazy { MMKV.mmkvWithID(ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE) }
    private val gson = Gson()

    fun decodeServerList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_ANG_CONFIGS)
        // A missing or blank list reads as empty.
        if (json.isNullOrBlank()) return mutableListOf()
        // Returned as a new mutable list; changes reach storage only when the list is encoded
        // back.
        return gson.fromJson(json, Array<String>::class.java).toMutableList()
    }

    /**
     * Stores the config under guid, or under a new guid when guid is empty, and returns the guid.
     * A new guid joins the list and is selected when nothing is selected yet.
     */
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        // A new guid is a random UUID with its dashes removed, 32 hex characters.
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        // The config is written first; the list is rewritten only for a new guid, so updating a
        // known guid keeps its order and the selection.
        serverStorage.encode(key, gson.toJson(config))
        val serverList = decodeServerList()
        if (!serverList.contains(key)) {
            serverList.add(key)
            mainStorage.encode(KEY_ANG_CONFIGS, gson.toJson(serverList))
            if (mainStorage.decodeString(KEY_SELECTED_SERVER).isNullOrBlank()) {
                mainStorage.encode(KEY_SELECTED_SERVER, key)
            }
        }
        return key
    }

    fun decodeServerConfig(guid: String): ServerConfig? {
        if (guid.isBlank()) return null
        val json = serverStorage.decodeString(guid)
        if (json.isNullOrBlank()) return null
        return gson.fromJson(json, ServerConfig::class.java)
    }

    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        // A removed selected server leaves nothing selected; no other server is chosen in its
        // place.
        if (mainStorage.decodeString(KEY_SELECTED_SERVER) == guid) {
            mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        }
        val serverList = decodeServerList()
        serverList.remove(guid)
        mainStorage.encode(KEY_ANG_CONFIGS, gson.toJson(serverList))
        serverStorage.removeValueForKey(guid)
        // The raw text kept for a CUSTOM server is removed as well.
        serverRawStorage.removeValueForKey(guid)
    }

    fun removeAllServer() {
        // Clears the selection, the list and both server stores; the settings store is untouched.
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        mainStorage.removeValueForKey(KEY_ANG_CONFIGS)
        serverStorage.clearAll()
        serverRawStorage.clearAll()
    }
}
