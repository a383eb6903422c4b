/*
 * Models the app's remote config as Gson data classes with defaults and loads it. downloadConfig
 * fetches the config for the app key with up to three attempts and replaces the stored config only
 * when the reply parses, so readers keep the previous config on any failure.
 */
package pellevan.saykit.runtime

internal data class RuntimeSettings(
    val segment: Int = 0,
    val disable_fb_purchase_manager: Int = 0,
    val fb_purchase_iap_revenue: Int = 0,
)

internal data class AdsSettings(val banner_bg_color: String = "")

/**
 * One localized text for each key, with a field named for each SayKitLanguage.
 */
internal data class GameMessage(
    val key: String = "",
    val arabic: String = "",
    val chinese: String = "",
    val english: String = "",
    val french: String = "",
    val german: String = "",
    val hindi: String = "",
    val indonesian: String = "",
    val italian: String = "",
    val japanese: String = "",
    val korean: String = "",
    val polish: String = "",
    val portuguese: String = "",
    val russian: String = "",
    val spanish: String = "",
    val thai: String = "",
    val turkish: String = "",
    val ukrainian: String = "",
    val vietnamese: String = "",
)

internal data class RemoteConfig(
    val runtime: RuntimeSettings = RuntimeSettings(),
    val ads_settings: AdsSettings = AdsSettings(),
    val game_messages: List<GameMessage> = emptyList(),
    val attributionConfigUpdate: Boolean = false,
    val enableSmartInterstitials: Boolean = false,
    val config_version: Int = 0,
    val privacy_url: String = "",
)

/**
 * The remote config of the app key; defaults until a download succeeds.
 */
internal object RemoteConfigStore {
    /**
     * downloadConfig appends the app key directly to this base; for app key abc, the path ends in
     * config/abc.
     */
    const val configUrlBase = "https://live.vendor.example/config/"

    /**
     * Volatile so a config set on the download coroutine is seen on other threads; it is always
     * replaced whole, since its fields are read-only.
     */
    @Volatile var config = RemoteConfig()

    suspend fun downloadConfig() {
        // Reads SdkState.settings, so this throws unless SayKit.init has set it first.
        val (data, error) = NetworkState.request("$configUrlBase${SdkState.settings.appKey}", 3)
        if (error.isNotEmpty()) {
            SayKitLogger.get().log("[RemoteConfigStore][downloadConfig] $error")
            // On a network failure the current config, which holds defaults on a first start,
            // stays in place.
            return
        }
        try {
            config = data.fromJson<RemoteConfig>()
        } catch (e: Throwable) {
            SayKitLogger.get().log("[RemoteConfigStore][downloadConfig]", e)
        }
    }
}

internal object ConfigVersion {
    /**
     * Zero until a downloaded config sets config_version.
     */
    fun current() = RemoteConfigStore.config.config_version
}
