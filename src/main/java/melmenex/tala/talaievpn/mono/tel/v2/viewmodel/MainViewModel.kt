/*
 * Drives the VPN main screen's state. It downloads a remote config and two server lists, and picks
 * servers at random while blacklisting earlier picks. It imports the chosen server into the MMKV
 * server store and starts or restarts the V2Ray service. A broadcast receiver turns numbered
 * messages from the service into isRunning, vpnState and preServerState updates, and after a
 * failed connection test it pulls another server from the matching list. startApplication must
 * complete before the server-picking methods run, because they dereference servers, preServers and
 * versionConfig with !!. Counters and flags live in the "TTN" MMKV store.
 */
package melmenex.tala.talaievpn.mono.tel.v2.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import ads.AdPlacementType
import codec.TextCodec
import common.ConfigDecoder
import app.ui.ConfigPaths
import app.ui.Resource
import logging.AppLog
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import melmenex.tala.talaievpn.mono.tel.App
import melmenex.tala.talaievpn.mono.tel.mainApp.api.Data
import melmenex.tala.talaievpn.mono.tel.v2.dto.EConfigType
import melmenex.tala.talaievpn.mono.tel.v2.dto.ServerConfig
import melmenex.tala.talaievpn.mono.tel.v2.dto.ServersCache
import melmenex.tala.talaievpn.mono.tel.v2.dto.V2rayConfig
import melmenex.tala.talaievpn.mono.tel.v2.service.V2RayServiceManager
import melmenex.tala.talaievpn.mono.tel.v2.util.AngConfigManager
import melmenex.tala.talaievpn.mono.tel.v2.util.MessageUtil
import melmenex.tala.talaievpn.mono.tel.v2.util.MmkvManager
import melmenex.tala.talaievpn.mono.tel.v2.util.OpenCore
import melmenex.tala.talaievpn.mono.tel.v2.util.SpeedtestUtil
import melmenex.tala.talaievpn.mono.tel.v2.util.Utils
import java.io.IOException
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Lives as long as the screen. onCleared unregisters the receiver, re-imports and caches the
 * selected server, and cancels the ping scope.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * GUIDs of stored servers, decoded once at construction. reloadServerList replaces the list,
     * removeServer and appendCustomConfigServer edit it in place, and swapServer writes it back
     * under KEY_ANG_CONFIGS.
     */
    var serverList = MmkvManager.decodeServerList()
    /**
     * MULTI_PROCESS_MODE lets other processes of the app read and write the same MMKV store.
     */
    private val mainStorage by lazy {
        MMKV.mmkvWithID(
            MmkvManager.ID_MAIN,
            MMKV.MULTI_PROCESS_MODE
        )
    }
    private val serverRawStorage by lazy {
        MMKV.mmkvWithID(
            MmkvManager.ID_SERVER_RAW,
            MMKV.MULTI_PROCESS_MODE
        )
    }
    private val settingsStorage by lazy {
        MMKV.mmkvWithID(
            MmkvManager.ID_SETTING,
            MMKV.MULTI_PROCESS_MODE
        )
    }
    /**
     * Read once at construction. An empty value turns off the subscription filter in updateCache
     * and becomes the subid that importBatchConfig falls back to.
     */
    var subscriptionId: String = settingsStorage.decodeString("cache_subscription_id", "").orEmpty()
    /**
     * Read once at construction. An empty value turns off the remarks filter in updateCache.
     */
    val keywordFilter = settingsStorage.decodeString("cache_keyword_filter", "").orEmpty()
    /**
     * Filtered copy of serverList, rebuilt by updateCache; getPosition and removeServer look
     * entries up here by guid.
     */
    val serversCache = mutableListOf<ServersCache>()
    /**
     * Holds the cached downloads, the cached selected config, and the counters and flags used by
     * the getters and setters below.
     */
    private val cacheStorage by lazy {
        MMKV.mmkvWithID("TTN", MMKV.MULTI_PROCESS_MODE)
    }
    private val gson by lazy {
        Gson()
    }
    /**
     * Starts as null, so neither an `== true` nor an `== false` check matches until
     * startListenBroadcast or a service message sets it. For example, startApplication skips both
     * its final import and its backup-URL fallback while the value is null.
     */
    val isRunning by lazy {
        MutableLiveData<Boolean>(null)
    }
    /**
     * Receives -1 after each reloadServerList, telling observers that the whole list changed.
     */
    val updateListAction by lazy {
        MutableLiveData<Int>()
    }
    val vpnState by lazy {
        MutableLiveData<VPNState>(VPNState.NOT_CONNECTED)
    }
    val killOnClose by lazy {
        MutableLiveData<Boolean>()
    }
    val closeOnLeave by lazy {
        MutableLiveData<Boolean>()
    }
    val lib by lazy {
        OpenCore()
    }


    /**
     * Branches on the int extra "key"; a missing extra reads as 0 and matches no branch.
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                // Marks the service as running and already connected, then restores and re-imports
                // the server saved under CACHED_CONF.
                11 -> {
                    isRunning.value = true
                    vpnState.value = VPNState.CONNECTED_BEFORE
                    setSelectServerFromCache()
                }

                // Marks the service as stopped and disconnected.
                12 -> {
                    isRunning.value = false
                    vpnState.value = VPNState.NOT_CONNECTED
                }

                // Marks the service as running and asks it to test the current server (message 6).
                // CONNECTING is only shown outside a pre-server search, so the search does not
                // surface as a normal connection attempt.
                31 -> {
                    AppLog.d("service started --")
                    isRunning.value = true
                    testCurrentServerRealPing()
                    if (preServerState.value != PreServerState.FINDING)
                        vpnState.value = VPNState.CONNECTING
                }

                // Only clears isRunning; vpnState is left as it was.
                32 -> {
                    isRunning.value = false
                }

                41 -> {
                    isRunning.value = false

                }

                // Outcome of the test: a "content" of 1 takes the success path, and any other
                // value, including a missing one (0), takes the failure path.
                61 -> {
                    if (intent.getIntExtra("content", 0) == 1) {
                        if (preServerState.value == PreServerState.FINDING) {
                            AppLog.d("found a good pre server")
                            preServerState.value = PreServerState.CONNECTED

                        } else {
                            // The start time is stored before CONNECTED is published, so
                            // getConnectionStartTime already returns the new time when observers
                            // react.
                            setConnectionStartTime()
                            vpnState.value = VPNState.CONNECTED

                        }
                    } else {
                        if (preServerState.value == PreServerState.FINDING) {
                            AppLog.d("try :" + triedToPreServer.value.toString())

                            AppLog.d("try : ${getPreServerTry()}")

                            // The retry limit is counted by findNewServerAndConnect. With preRetry
                            // 3, failures at counts 0, 1 and 2 each try another server, raising
                            // the count to 1, 2 and 3; the next failure sees 3 >= 3 and ends the
                            // search with FAILED.
                            if (triedToPreServer.value!! >= getPreServerTry()) {
                                AppLog.d("could not conenct to pre srever, we skip this")
                                preServerState.value = PreServerState.FAILED
                            } else {
                                AppLog.d("try another pre server")
                                findNewServerAndConnect()

                            }

                        } else {

                            // Outside a pre-server search, every failed test switches to a
                            // different normal server and restarts the service.
                            findNewServerAndConnect()

                        }

                    }
                }
            }
        }
    }

    /**
     * Decodes the embedded string with TextCodec and returns true only if it exactly equals the
     * constant built from the joined pieces.
     */
    fun validate(): Boolean {
        val UKEY = TextCodec.decode("E2=26:GA?]E2=2]E2=2:6GA?]>@?@]E6=")
        return UKEY == "tal" + "aei" + "vpn" + ".tala.talaievpn" + ".mono" + ".tel"

    }

    /**
     * A separate IO scope outside viewModelScope, so onCleared has to cancel its Job itself.
     */
    private val tcpingTestScope by lazy { CoroutineScope(Dispatchers.IO) }
    /**
     * Shared by every fetchData call. Connects and reads each time out after 10 seconds, and
     * OkHttp retries on connection failures.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    val fetchDataState: MutableLiveData<Resource<Boolean>> = MutableLiveData()
    val versionConfig: MutableLiveData<Data.VersionConfig> = MutableLiveData()
    val config: MutableLiveData<Data.Ad> =
        MutableLiveData()
    val servers: MutableLiveData<Data.ParsedServerConfig> =
        MutableLiveData()
    val preServers: MutableLiveData<Data.ParsedServerConfig> =
        MutableLiveData()
    val selectedServer: MutableLiveData<Data.StrConfig?> =
        MutableLiveData()
    val selectedPreServer: MutableLiveData<Data.StrConfig?> =
        MutableLiveData()

    val blackServer: MutableLiveData<MutableList<Data.StrConfig>> =
        MutableLiveData()
    val blackPreServer: MutableLiveData<MutableList<Data.StrConfig>> =
        MutableLiveData()
    /**
     * Within this class, these two flags are only written by resetPreServerState.
     */
    val isFindingPreServer = MutableLiveData(false)
    val isFoundGoodPreServer = MutableLiveData(false)
    /**
     * A null value means no fallback has been tried yet. After an attempt it holds either the
     * decoded URL or "", and any non-null value stops startApplication from trying the fallback
     * again.
     */
    val backupURL: MutableLiveData<String?> =
        MutableLiveData()
    /**
     * Counts the extra pre servers tried during a search and is compared against getPreServerTry
     * in the receiver.
     */
    val triedToPreServer: MutableLiveData<Int> =
        MutableLiveData(0)
    val isUserFromIran: MutableLiveData<Resource<Boolean>> = MutableLiveData()
    /**
     * Starts as IDLE. The receiver and findNewServerAndConnect only treat FINDING specially.
     */
    val preServerState: MutableLiveData<PreServerState> =
        MutableLiveData(PreServerState.IDLE)


    companion object {
        const val SHOW_TOAST = false
    }

    /**
     * Only writes to the log; nothing is shown on screen.
     */
    fun showToast(msg: String) {
        AppLog.d(msg)
    }

    /**
     * Always publishes Success, because checkUserFromIran catches every error and returns false
     * instead.
     */
    fun checkLocation() {
        viewModelScope.launch {
            val fromIran = checkUserFromIran()
            isUserFromIran.value = Resource.Success(fromIran)
            showToast("Is user from iran : ${isUserFromIran.value}")
        }
    }

    /**
     * Returns true only when the lookup's countryCode is exactly "IR". Network errors, error
     * statuses and JSON errors are logged and give false.
     */
    suspend fun checkUserFromIran(): Boolean {
        return try {
            val url = "https://pro.ip-api.com/json" +
                    String(ConfigDecoder.get().decode("Lz9rZXk9SEVUNmk2TTlYaXVwU1g1"))
            val response = fetchData(url)
            JsonParser.parseString(response).asJsonObject.get("countryCode").asString == "IR"
        } catch (e: Exception) {
            AppLog.exception(e)
            false
        }
    }

    /**
     * Returns the IP ("query") and country from the lookup, or "..." for both when any step fails.
     */
    suspend fun getIpInfo(): IpInfo {
        try {
            val response = fetchData("http://www.ip-api.com/json")
            val json = JsonParser.parseString(response)
            val query = json.asJsonObject.get("query").asString
            val country = json.asJsonObject.get("country").asString

            return IpInfo(query, country)
        } catch (ex: Exception) {

            return IpInfo("...", "...")
        }
    }

    /**
     * Returns the "query" field, or " --- " when the request or parsing fails.
     */
    suspend fun getIp(): String {
        return try {
            val response = fetchData("http://www.ip-api.com/json")
            val json = JsonParser.parseString(response)
            json.asJsonObject.get("query").asString
        } catch (ex: Exception) {
            " --- "
        }
    }

    /**
     * Runs the blocking OkHttp call on the IO dispatcher. Callers must handle the IOException
     * thrown here and any network exception from execute.
     */
    private suspend fun fetchData(url: String): String = withContext(Dispatchers.IO) {
        val request: Request = Request.Builder().url(url).build()
        val response: Response = httpClient.newCall(request).execute()
        // An error status fails like a network error, so its body is never cached or parsed.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} from $url")
        }

        // Return the response body as a string
        response.body!!.string()
    }

    /**
     * Converts between the two types by serializing to JSON and reading it back, so only fields
     * whose JSON names match are carried over.
     */
    suspend fun parseServers(config: Data.ServerConfig): Data.ParsedServerConfig =
        withContext(Dispatchers.IO) {
            gson.fromJson(gson.toJson(config), Data.ParsedServerConfig::class.java)
        }

    // Picks a server that is not on the given black list and adds it to that list
    suspend fun selectServer(
        config: Data.ParsedServerConfig,
        blackList: MutableLiveData<MutableList<Data.StrConfig>>
    ): Data.StrConfig = withContext(Dispatchers.IO) {
        // Reuses the list object already held by the LiveData, so picks add up across calls until
        // that list is replaced.
        val excluded = blackList.value ?: mutableListOf()
        val candidates = config.servers.filterNot { it in excluded }
        // With servers [A, B, C] and a blacklist [A, B], C is picked. Once all three are
        // blacklisted, any of them can be picked again and is added to the list a second time. An
        // empty server list makes random() throw.
        val selected = candidates.ifEmpty { config.servers }.random()
        excluded.add(selected)
        // Uses postValue because this block runs on the IO dispatcher.
        blackList.postValue(excluded)
        selected
    }

    /**
     * If nothing is stored under CACHED_CONF, Gson returns null and nothing is imported. Otherwise
     * the server is re-imported and saved again.
     */
    private fun setSelectServerFromCache() {
        selectedServer.value =
            gson.fromJson(cacheStorage.decodeString("CACHED_CONF"), Data.StrConfig::class.java)
        if (selectedServer.value != null) {
            AppLog.d("Connected before [${getConfigNameForButton(selectedServer.value!!)}]")
            setSelectedServer(selectedServer.value!!, true)
        }
    }

    /**
     * Clears every stored server and imports only this one, treating the text before the first "#"
     * as the link. saveCache stores the whole StrConfig under CACHED_CONF, where
     * setSelectServerFromCache later reads it back.
     */
    fun setSelectedServer(config: Data.StrConfig, saveCache: Boolean = false) {
        MmkvManager.removeAllServer()
        val server = config.decrypted?.substringBefore("#")
        AppLog.d("setting selected server [$saveCache] [${getConfigNameForButton(config)}] $server")
        if (server!!.startsWith("file://")) {
            appendCustomConfigServer(config.decrypted!!)
        } else {
            importBatchConfig(server)
        }
        if (saveCache) {
            AppLog.d("Cached saved")
            cacheStorage.encode("CACHED_CONF", gson.toJson(config))
        }
    }

    /**
     * Resets preServerState to IDLE so the receiver treats the next test results as a normal
     * connection. Throws if no server has been selected yet.
     */
    fun selectNormalServerToConnect() {
        setShowNotificationIcon()
        preServerState.value = PreServerState.IDLE
        setSelectedServer(selectedServer.value!!, false)

    }

    /**
     * Leaves preServerState unchanged and does not cache the pre server, so a later cache restore
     * brings back a normal server.
     */
    fun selectPreServerToConnect() {
        setHideNotificationIcon()
        setSelectedServer(selectedPreServer.value!!, false)

    }


    /**
     * Picks and caches a new normal server without restarting the service.
     */
    fun findNewServer() {
        viewModelScope.launch {
            selectedServer.value =
                selectServer(servers.value!!, blackServer)
            setSelectedServer(selectedServer.value!!, true)
        }

    }

    /**
     * Outside a pre-server search, switches the normal server, caches it and restarts. During a
     * search, counts the attempt, switches to another pre server without caching it, and restarts.
     */
    fun findNewServerAndConnect() {
        viewModelScope.launch {

            if (preServerState.value != PreServerState.FINDING) {
                selectedServer.value =
                    selectServer(servers.value!!, blackServer)
                setSelectedServer(selectedServer.value!!, true)
                restartV2ray()
                AppLog.d("server changed")

            } else {
                // The count goes up before the pick, so it shows how many extra pre servers have
                // been tried.
                triedToPreServer.value = triedToPreServer.value?.plus(1)
                showToast("changing server db server tris : ${triedToPreServer.value} of ${getPreServerTry()}")

                selectedPreServer.value =
                    selectServer(preServers.value!!, blackPreServer)
                setSelectedServer(selectedPreServer.value!!, false)
                restartV2ray()
                AppLog.d("server changed")

            }


        }
    }

    /**
     * Loads the config, resolves versionConfig, then downloads the pre-server and server files it
     * names. On failure it tries one backup-URL fallback and retries, and after that falls back to
     * the cached downloads.
     */
    fun startApplication() {
        fetchDataState.postValue(Resource.Loading())
        AppLog.d("start Application")


        viewModelScope.launch {
            delay(100)
            try {
                // If matchVersion finds no match, versionConfig stays null and the pre!! below
                // throws into the catch block.
                val configData = fetchData(ConfigPaths.buildDataPath("config_2", backupURL.value))
                config.value = gson.fromJson(configData, Data.Ad::class.java)
                matchVersion()
                val preServersData =
                    fetchData(ConfigPaths.buildServerPath(versionConfig.value?.pre!!, backupURL.value))
                val serversData = fetchData(ConfigPaths.buildServerPath(versionConfig.value?.serverFile!!, backupURL.value))


                // All three downloads are cached only after every one of them has succeeded.
                cacheStorage.encode("CACHE_CONFIG", configData)
                cacheStorage.encode("CACHE_SERVERS", serversData)
                cacheStorage.encode("CACHE_PRE_SERVERS", preServersData)

                servers.value =
                    parseServers(
                        gson.fromJson(
                            serversData,
                            Data.ServerConfig::class.java
                        )
                    )

                // While the service runs, the cached selection is kept. A false or null isRunning
                // picks a fresh server instead.
                if (isRunning.value == true)
                    setSelectServerFromCache()
                else
                    selectedServer.value = selectServer(servers.value!!, blackServer)

                preServers.value =
                    parseServers(
                        gson.fromJson(
                            preServersData,
                            Data.ServerConfig::class.java
                        )
                    )
                selectedPreServer.value =
                    selectServer(preServers.value!!, blackPreServer)
                AppLog.d("is running = ${isRunning.value}")
                // Imports only when isRunning is exactly false; while it runs,
                // setSelectServerFromCache has already imported the server.
                if (isRunning.value == false)
                    setSelectedServer(selectedServer.value!!)


                fetchDataState.postValue(Resource.Success(true))


            } catch (e: Exception) {
                e.printStackTrace()
                // The fallback runs only once: after it, backupURL is non-null, so a second
                // failure goes to the cache branch.
                if (backupURL.value == null && isRunning.value == false) {
                    try {
                        val baseUrlRaw = fetchData(TextCodec.decode("9EEADi^^C2H]8:E9F3FD6C4@?E6?E]4@>^97<D<I;7;6:44;;6;77;7^E9:D:DE6DEC6A@^>2:?^<"))
                        AppLog.d("URL RES : $baseUrlRaw")

                        // The fetched text is trimmed, passed through ConfigDecoder and then
                        // lib.c, and the resulting bytes become backupURL before the retry.
                        val decodedUrl = lib.c(
                            ConfigDecoder.get().decode(baseUrlRaw.trim()),
                            System.currentTimeMillis(),
                            1,
                            getApplication<App>().baseContext
                        )

                        backupURL.value = String(decodedUrl)

                        startApplication()

                    } catch (urlError: Exception) {
                        AppLog.e("getting url from git $urlError")
                        // Setting "" still makes backupURL non-null, so the retry cannot trigger
                        // the fallback again.
                        backupURL.value = ""
                        startApplication()
                    }
                } else {

                    // A running service is stopped because its config could not be refreshed, and
                    // only then do the cached lists load.
                    if (isRunning.value == true) {
                        AppLog.d("config disrupted - disconnect ...")
                        showToast("config disrupted - disconnect ...")
                        stopV2ray()
                        vpnState.value = VPNState.NOT_CONNECTED
                    }

                    // If nothing was cached, "" parses to null, the !! below throws, and the state
                    // becomes Error.
                    val configFromCache = cacheStorage.decodeString("CACHE_CONFIG", "")
                    val serversFromCache = cacheStorage.decodeString("CACHE_SERVERS", "")
                    val serversPreFromCache = cacheStorage.decodeString("CACHE_PRE_SERVERS", "")
                    try {
                        config.value =
                            gson.fromJson(configFromCache, Data.Ad::class.java)
                        val preServersData =
                            gson.fromJson(
                                serversPreFromCache,
                                Data.ServerConfig::class.java
                            )
                        val serversData =
                            gson.fromJson(
                                serversFromCache,
                                Data.ServerConfig::class.java
                            )


                        servers.value = parseServers(serversData!!)

                        selectedServer.value = selectServer(servers.value!!, blackServer)

                        preServers.value = parseServers(preServersData!!)
                        selectedPreServer.value =
                            selectServer(preServers.value!!, blackPreServer)

                        setSelectedServer(selectedServer.value!!)

                        fetchDataState.postValue(Resource.Success(true))

                    } catch (e: Exception) {

                        AppLog.e("error in start application" + e.message)

                        // The error carries no data and an empty message.
                        fetchDataState.postValue(Resource.Error<Boolean>(null, ""))
                    }
                }
            }
        }
    }

    /**
     * Tests the value 102 against the black, play and common lists in that order and takes the
     * config of the first list that contains it. If none does, versionConfig is left unchanged.
     */
    fun matchVersion() {
        if (config.value?.blackVersions?.contains(102) == true) {
            Log.i("mtestad", "this version is black code : ${102}")

            versionConfig.value = config.value?.blackConfig
        } else if (config.value?.playVersions?.contains(102) == true) {
            versionConfig.value = config.value?.playConfig
        } else if (config.value?.commonVersions?.contains(102) == true) {
            versionConfig.value = config.value?.commonConfig
        }
    }

    /**
     * A subid given by the caller replaces the stored one; otherwise subscriptionId is used and
     * the old id is kept. If nothing is imported, the text is run through Utils.decode and
     * imported again. The list reloads only when some entries were imported.
     */
    fun importBatchConfig(server: String?, subid: String = "") {
        var keepOldSubscriptionId = true
        val subid2 = if (subid.isEmpty()) {
            subscriptionId
        } else {
            keepOldSubscriptionId = false
            subid
        }
        var count = AngConfigManager.importBatchConfig(server, subid2, keepOldSubscriptionId)
        if (count <= 0) {
            count =
                AngConfigManager.importBatchConfig(Utils.decode(server!!), subid2, keepOldSubscriptionId)
        }
        if (count > 0) {
            reloadServerList()
        }
    }

    /**
     * isRunning is set to false first, so until the service replies, startApplication's `== false`
     * branches apply. Message 1 is sent only after the receiver is registered.
     */
    fun startListenBroadcast() {
        AppLog.d("STASRT LISTEN BROADCAST ----")
        isRunning.value = false
        // On API 33 and later, RECEIVER_NOT_EXPORTED keeps other apps from delivering this action
        // to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplication<App>().registerReceiver(
                mMsgReceiver,
                IntentFilter(MessageUtil.ACTION_UI),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            getApplication<App>().registerReceiver(
                mMsgReceiver,
                IntentFilter(MessageUtil.ACTION_UI)
            )
        }
        MessageUtil.sendMsg2Service(getApplication(), 1, "")
    }

    fun stopListenBroadcast() {
        // Unregistering a receiver that is not registered throws, and that error is swallowed
        // here.
        try {
            getApplication<App>().unregisterReceiver(mMsgReceiver)
        } catch (e: Exception) {
        }
    }

    override fun onCleared() {
        try {
            getApplication<App>().unregisterReceiver(mMsgReceiver)
        } catch (e: Exception) {
        }
        // Re-imports the selected server and saves it to CACHED_CONF, so the next start can
        // restore it.
        selectedServer.value?.let { setSelectedServer(it, true) }
        tcpingTestScope.coroutineContext[Job]?.cancel()
        SpeedtestUtil.closeAllTcpSockets()
        super.onCleared()
    }


    /**
     * Falls back to 5 retries when the config has no preRetry value.
     */
    fun getPreServerTry(): Int {
        return versionConfig.value?.preRetry ?: 5
    }

    /**
     * Converts seconds to milliseconds: the default of 20 gives 20000.
     */
    fun getWaitLoadSplash(): Long {
        return (config.value?.loadWait ?: 20) * 1000L
    }


    /**
     * The default of 15 seconds gives 15000 ms.
     */
    fun getInitSDKWait(): Long {
        return (config.value?.initWait ?: 15) * 1000L

    }

    /**
     * Returns the update only when its switch is on and lastVersion is above 102. A missing
     * lastVersion counts as 0, so no update is returned.
     */
    fun hasUpdate(): Data.Update? {
        return if (versionConfig.value?.update?.switch == true && (versionConfig.value?.update?.lastVersion
                ?: 0) > 102
        ) versionConfig.value?.update

        else null
    }

    /**
     * Fixed indexes into the "inter" list: 0 is BeforeDisconnect, 1 AfterConnect, 2 Splash and 3
     * BeforeConnect; Rewarded uses rewarded[0]. A missing index gives null, and a placement is
     * returned only when its switch is true.
     */
    fun getAdPlacement(adPlacement: AdPlacementType): Data.AdPlacement? {
        val placement = when (adPlacement) {
            AdPlacementType.Rewarded -> versionConfig.value?.adService?.digitalTurbine?.rewarded?.getOrNull(
                0
            )

            AdPlacementType.AfterConnect -> versionConfig.value?.adService?.digitalTurbine?.inter?.getOrNull(
                1
            )

            AdPlacementType.BeforeDisconnect -> versionConfig.value?.adService?.digitalTurbine?.inter?.getOrNull(
                0
            )

            AdPlacementType.Splash -> versionConfig.value?.adService?.digitalTurbine?.inter?.getOrNull(
                2
            )

            AdPlacementType.BeforeConnect -> versionConfig.value?.adService?.digitalTurbine?.inter?.getOrNull(
                3
            )
        }
        return if (placement?.switch == true) placement else null
    }

    /**
     * The pre-server flow follows the Splash placement's switch.
     */
    fun shouldConnectToPreServer(): Boolean {
        return getAdPlacement(AdPlacementType.Splash)?.switch == true
    }

    /**
     * For a name of "Fast" and text ending in "#DE%201", this returns "Fast・DE 1". Without a "#",
     * the whole decrypted text is decoded instead.
     */
    fun getConfigNameForButton(config: Data.StrConfig): String {
        return "${config.name}・${Uri.decode(config.decrypted?.substringAfterLast("#"))}"
    }

    /**
     * Returns the raw, undecoded text after the last "#", or "ERROR" for a null config. Throws if
     * decrypted is null.
     */
    fun getParsedConfigName(config: Data.StrConfig?): String {

        return if (config != null) {
            config.decrypted?.substringAfterLast("#")!!
        } else "ERROR"
    }

    /**
     * Reads the current count, then stores it plus one; on first use it goes from 0 to 1.
     */
    fun incrementOpenApp() {
        val count = getOpenAppCount()
        cacheStorage.encode("OPEN_APP_COUNT", count + 1)

    }

    fun getOpenAppCount(): Int {
        AppLog.d("app open count ${cacheStorage.getInt("OPEN_APP_COUNT", 0)}")
        return cacheStorage.getInt("OPEN_APP_COUNT", 0)
    }

    fun getLastAlarm(): Long {
        return cacheStorage.decodeLong("last_alarm", 0L)
    }

    fun setLastAlarm(futureTime: Long) {
        AppLog.d("alarm setting last alarm - $futureTime")
        cacheStorage.encode("last_alarm", futureTime)

    }

    /**
     * The dialog type string itself is the storage key, so the dialog shows until setDialogShow
     * stores true under it.
     */
    fun isShowDialog(dialogType: String): Boolean {
        return !cacheStorage.decodeBool(dialogType, false)
    }

    fun setDialogShow(dialogType: String) {
        cacheStorage.encode(dialogType, true)
    }

    /**
     * Returns true whenever the user has not rated. After rating, it returns true only at an open
     * count of 3 or at multiples of 20. For example, 40 gives true and 21 gives false, while 0 is
     * handled first and gives false.
     */
    fun isShowReview(): Boolean {

        if (!getUserHasRated()) return true

        return when (val openAppCount = getOpenAppCount()) {
            3 -> true
            0 -> false
            else -> {
                openAppCount % 20 == 0
            }
        }
    }

    fun getUserHasRated(): Boolean = cacheStorage.decodeBool("has_rated", false)

    fun setUserHasRated() {
        cacheStorage.encode("has_rated", true)

    }

    /**
     * Stops the service, waits the given time (500 ms by default), then starts it. The job runs in
     * viewModelScope, so it is cancelled if the model is cleared during the wait.
     */
    fun restartV2ray(delay: Long = 500L) {
        viewModelScope.launch {
            Utils.stopVService(getApplication<App>().applicationContext)
            delay(delay)
            V2RayServiceManager.startV2Ray(getApplication<App>().applicationContext)
        }
    }

    /**
     * Sends message 6; the outcome returns to the receiver under key 61.
     */
    fun testCurrentServerRealPing() {
        MessageUtil.sendMsg2Service(getApplication(), 6, "")
    }

    fun resetPreServerState() {
        isFindingPreServer.value = false
        isFoundGoodPreServer.value = false
    }

    /**
     * Stored in whole seconds since the epoch.
     */
    fun setConnectionStartTime() {
        val s = System.currentTimeMillis() / 1000
        cacheStorage.encode("CONNECTION_TIME", s)
    }

    /**
     * When nothing is stored, returns the current time, so the elapsed time reads as zero.
     */
    fun getConnectionStartTime(): Long {
        return cacheStorage.decodeLong("CONNECTION_TIME", System.currentTimeMillis() / 1000)
    }

    /**
     * Rereads the GUIDs from storage and rebuilds serversCache before notifying observers.
     */
    fun reloadServerList() {
        serverList = MmkvManager.decodeServerList()
        updateCache()
        updateListAction.value = -1
    }

    /**
     * A guid missing from serversCache gives -1 here, and nothing is removed from the cache.
     */
    fun removeServer(guid: String) {
        serverList.remove(guid)
        MmkvManager.removeServer(guid)
        getPosition(guid).let { if (it >= 0) serversCache.removeAt(it) }
    }


    fun appendCustomConfigServer(server: String) {
        val config = ServerConfig.create(EConfigType.CUSTOM)
        config.remarks = server.substringAfter("#")
        config.subscriptionId = subscriptionId
        val fullConfig = Utils.decode(server.substringAfter("file://").substringBefore("#"))
        config.fullConfig = Gson().fromJson(fullConfig, V2rayConfig::class.java)

        val key = MmkvManager.encodeServerConfig("", config)
        serverRawStorage.encode(key, fullConfig)

        serverList.add(key)
        serversCache.add(ServersCache(key, config))

        reloadServerList()

    }

    /**
     * Synchronized so concurrent callers cannot interleave the clear and refill. Entries are
     * skipped when their config is missing, when a set subscription filter differs, or when a set
     * keyword is absent from the remarks.
     */
    @Synchronized
    fun updateCache() {
        serversCache.clear()
        for (guid in serverList) {
            val config = MmkvManager.decodeServerConfig(guid) ?: continue
            if (subscriptionId.isNotEmpty() && subscriptionId != config.subscriptionId) {
                continue
            }
            val keyword = keywordFilter
            if (keyword.isNotEmpty() && !config.remarks.contains(keyword)) {
                continue
            }
            serversCache.add(ServersCache(guid, config))
        }
    }

    /**
     * Linear search by guid; returns -1 when there is no match.
     */
    fun getPosition(guid: String): Int {
        serversCache.forEachIndexed { index, it ->
            if (it.guid == guid)
                return index
        }
        return -1
    }

    /**
     * Stores the HIDE_NOT flag that selectPreServerToConnect and selectNormalServerToConnect
     * toggle.
     */
    fun setHideNotificationIcon() {
        cacheStorage.encode("HIDE_NOT", true)
    }

    fun setShowNotificationIcon() {
        cacheStorage.encode("HIDE_NOT", false)
    }

    /**
     * Imports a fixed, hard-coded vless share link whose remark is NONE.
     */
    fun addFakeServer() {
        importBatchConfig(
            "vless://376b0ef4-a58c-4c00-ac18-87fe902625ba@1.1.1.1:8888?type=tcp&security=none#NONE"
        )
    }

    /**
     * Swaps the same positions in both lists and persists serverList as JSON; Collections.swap
     * throws if either position is out of range.
     */
    fun swapServer(fromPosition: Int, toPosition: Int) {
        Collections.swap(serverList, fromPosition, toPosition)
        Collections.swap(serversCache, fromPosition, toPosition)
        mainStorage.encode(MmkvManager.KEY_ANG_CONFIGS, Gson().toJson(serverList))
    }

    /**
     * Stops the service without touching vpnState or isRunning; the receiver updates them when the
     * service reports.
     */
    fun stopV2ray() {
        Utils.stopVService(getApplication<App>().applicationContext)
    }

    /**
     * A missing or empty "lang" entry counts as not set.
     */
    fun isLangSet(): Boolean {
        val prefs = getApplication<App>().getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)
        return !prefs.getString("lang", "").isNullOrEmpty()

    }

    /**
     * apply() writes to disk in the background, while later reads in this process already see the
     * new value.
     */
    fun setLang(lang: String) {
        val prefs = getApplication<App>().getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)
        with(prefs.edit()) {
            putString("lang", lang)
            apply()
        }
    }

}
