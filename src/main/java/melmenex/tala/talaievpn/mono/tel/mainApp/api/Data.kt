package melmenex.tala.talaievpn.mono.tel.mainApp.api

import androidx.annotation.Keep
import ua.c_2

@Keep
class Data {
    @Keep
    data class Category(
        @c_2("visible") val visible: Boolean?,
        @c_2("name") val name: String?,
        @c_2("img") val img: String?,
        @c_2("configs") val configs: List<String>?,
    )  {
        fun getChildItemList(): List<String> {
            // Throws NullPointerException when configs is null; callers must only use this for
            // categories that carry a configs list.
            return this.configs!!
        }

        /**
         * Always false, so every category starts collapsed.
         */
        fun isInitiallyExpanded(): Boolean {
            return false
        }
    }

    @Keep
    data class ServerConfig(
        @c_2("default") val default: String?,
        @c_2("p") var p1: String?,
        @c_2("o") var o: Int?,
        @c_2("s") var s: Int?,
        @c_2("type") var type: Int?,
        @c_2("retry") var retry: Int?,
        @c_2("defaults") var defaults: Map<String, String>?,
        @c_2("categories") val categories: Array<Category?>?,
        @c_2("switch") var switch: Boolean?
    )

    @Keep
    data class Button(
        @c_2("text") val text: String?,
        @c_2("url") val url: String?,
    )

    @Keep
    data class AdPlacement(
        @c_2("id") val id: String?,
        @c_2("switch") val switch: Boolean?
    )

    @Keep
    data class AdNetwork(
        @c_2("id") val id: String?,
        @c_2("floor") val priceFloor: Double?,
        @c_2("switch") val switch: Boolean?,
        @c_2("inter") val inter: List<AdPlacement>?,
        @c_2("rewarded") val rewarded: List<AdPlacement>?
    )

    @Keep
    data class AdService(
        @c_2("dt") val digitalTurbine: AdNetwork?,
        @c_2("ap") val appodeal: AdNetwork?,
        @c_2("bm") val bidMachine: AdNetwork?,
        @c_2("priority") val priority: String?
    )

    @Keep
    data class AdPlace(
        @c_2("switch") val switch: Boolean?,
        @c_2("useGood") val useGood: Boolean?
    )

    @Keep
    data class AdUnit(
        @c_2("goodAdId") val goodAdId: String?,
        @c_2("normalAdId") val normalAdId: String?,
        @c_2("places") val places: Array<AdPlace?>?,
        @c_2("switch") val switch: Boolean?,
        @c_2("adId") val adId: String?
    )

    @Keep
    data class VersionConfig(
        @c_2("appId") val appId: String?,
        @c_2("banner") val banner: AdUnit?,
        @c_2("open") val open: AdUnit?,
        @c_2("inter") val inter: AdUnit?,
        @c_2("native") val native: AdUnit?,
        @c_2("rewarded") val rewarded: AdUnit?,
        @c_2("update") val update: Update?,
        @c_2("personalAd") val personalAd: PersonaAd?,
        @c_2("shareText") val shareText: String?,
        @c_2("switch") val switch: Boolean,
        @c_2("serverFile") val serverFile: String?,
        @c_2("pre") val pre: String?,
        @c_2("ad_service") val adService: AdService?,
        @c_2("preRetry") val preRetry: Int?
    )

    /**
     * The playVersions, blackVersions and commonVersions arrays sit beside a matching playConfig,
     * blackConfig and commonConfig.
     */
    @Keep
    data class Ad(
        @c_2("serverFile") val serverFile: String?,
        @c_2("adSwitch") val adSwitch: Boolean?,
        @c_2("playVersions") val playVersions: Array<Int?>?,
        @c_2("blackVersions") val blackVersions: Array<Int?>?,
        @c_2("commonVersions") val commonVersions: Array<Int?>?,
        @c_2("playConfig") val playConfig: VersionConfig?,
        @c_2("commonConfig") val commonConfig: VersionConfig?,
        @c_2("blackConfig") val blackConfig: VersionConfig?,
        @c_2("dcAfter") var _dcAfter: Int?,
        @c_2("privacy") var privacyLink: String?,
        @c_2("terms") var termsLink: String?,
        @c_2("dcWait") var disconnectWait: Int?,
        @c_2("acWait") var afterConnectWait: Int?,
        @c_2("reWait") var rewardedWait: Int?,
        @c_2("initWait") var initWait: Int?,
        @c_2("loadWait") var loadWait: Int?
    ) {
        // Falls back to 1 when the field is absent, so callers always get a non-null count.
        fun getDcAfter(): Int {
            return _dcAfter ?: 1
        }
    }

    @Keep
    data class PersonaAd(
        val title: String?,
        val titleFa: String?,
        val desc: String?,
        val descFa: String?,
        val switch: Boolean?,
        val button: String?,
        val buttonFa: String?,
        val url: String?,
        val image: String?,
        val lastVersion: Int?
    )

    @Keep
    data class Update(
        @c_2("switch") val switch: Boolean?,
        @c_2("isForce") val isForce: Boolean?,
        @c_2("lastVersion") val lastVersion: Int?,
        @c_2("googlePlay") val googlePlay: String?,
        @c_2("telegram") val telegram: String?,
        @c_2("direct") val direct: String?,
    )

    @Keep
    data class SelectedServer(
        @c_2("img") val img: String?,
        @c_2("strConfig") val strConfig: String?
    )

    @Keep
    data class ParsedCategory(
        @c_2("visible") var visible: Boolean?,
        @c_2("name") var name: String?,
        @c_2("img") var img: String?,
        @c_2("configs") var configs: List<StrConfig>?
    ) {
        fun getChildItemList(): List<StrConfig> {
            // Throws NullPointerException when configs is null, so a ParsedCategory must have its
            // configs set before this is called.
            return this.configs!!
        }

        /**
         * Always false, so every parsed category starts collapsed.
         */
        fun isInitiallyExpanded(): Boolean {
            return false
        }
    }

    /**
     * Mirrors ServerConfig with the same keys, but with mutable properties and categories held as
     * ParsedCategory, so a parsed copy can be filled in step by step.
     */
    @Keep
    data class ParsedServerConfig(
        @c_2("default") var default: String?,
        @c_2("p") var p1: String?,
        @c_2("o") var o: Int?,
        @c_2("s") var s: Int?,
        @c_2("type") var type: Int?,
        @c_2("retry") var retry: Int?,
        @c_2("defaults") var defaults: Map<String, String>?,
        @c_2("categories") var categories: List<ParsedCategory>?,
        @c_2("switch") var switch: Boolean?
    )

    /**
     * The raw value is fixed at construction, while decrypted, ping, ip and label stay mutable so
     * they can be filled in after creation.
     */
    @Keep
    data class StrConfig(
        @c_2("raw") val raw: String?,
        @c_2("decrypted") var decrypted: String?,
        @c_2("ping") var ping: Int?,
        @c_2("ip") var ip: String?,
        @c_2("img") val img: String?,
        @c_2("name") val name: String?,
        @c_2("label") var label: String?,
        @c_2("username") var u: String? = null,
        @c_2("password") var p: String? = null,
    )
}
