/*
 * Reads attribution settings from a bundled asset and, when they name adjust, starts the Adjust
 * SDK and polls for its device id. On a fresh install it also launches a background loop that
 * waits for Adjust's attribution. That loop may unlock the loader for organic or untrusted-device
 * users, and it posts the attribution to a server. The server's reply sets
 * adjustAttributionRetrySeconds and attributionDone, the state that requestConversionData and
 * handleAdjustAttribution share to decide whether the loop waits, repeats or stops. runAttribution
 * must run first, because it fills attribution and attributionToken and creates the Adjust config.
 */
package pellevan.saykit.runtime

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import android.content.Context
import com.google.gson.JsonObject
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okio.Source
import okio.buffer
import okio.source
import pellevan.shared.util.orEmpty
import pellevan.shared.util.trimOrNullIfBlank

internal object AttributionManager {
    /**
     * Preference key holding the number of conversion requests made across launches; it is
     * incremented before each request and sent as the attempt parameter.
     */
    @JvmField val REQUEST_COUNT_KEY = "SAYKIT_ATTRIBUTION_REQUEST_COUNT"
    /**
     * Passed as the second argument of NetworkState.request in requestConversionData.
     */
    @JvmField val maxAttributionRequests = 5
    /**
     * Preference key set to 1 when the attribution loop is launched, so the loop starts at most
     * once per install.
     */
    @JvmField val FIRST_START_KEY = "SAYKIT_ATTRIBUTION_FIRST_START"

    /**
     * Filled from the asset settings; only the value "adjust" starts a provider, and anything else
     * is reported as an attribution error.
     */
    @JvmField var attribution: String? = ""
    @JvmField var attributionToken: String? = ""
    /**
     * Set true when the server sends no positive retry, asks for a config reload, or
     * attributionConfigUpdate is off; handleAdjustAttribution returns on its next check.
     */
    @JvmField var attributionDone = false
    /**
     * Seconds taken from the last server reply; the loop waits this long once, then resets it to
     * 0.
     */
    @JvmField var adjustAttributionRetrySeconds = 0
    /**
     * Number of getAdid polls so far; it is capped at 15 and forced to 15 on success, so later
     * pollAdjustId calls return at once.
     */
    @JvmField var adidCheckCount = 0
    @JvmField val attributionUrl = "https://live.attribution.example/live/attribution"

    fun runAttribution() {
        SayKitLogger.get().log("SayKit: AttributionManager RunAttribution")
        // readFile returns null on any failure after reporting it, and that null ends the setup
        // here.
        val json = readFile("saykit_attribution_settings.json")
        if (json == null) {
            getAnalyticsSender().trackDebug("attribution_error", "[AttributionManager][RunAttribution] json=null")
            return
        }
        val data = deserializeData(json)
        if (data == null) {
            getAnalyticsSender().trackDebug("attribution_error", "[AttributionManager][RunAttribution] data=null")
            return
        }
        attribution = data.attribution
        attributionToken = data.attributionToken

        if (attribution == "adjust") {
            val appToken = attributionToken
            val env = "production"
            // The app token comes from the asset settings, and the environment is always
            // production.
            val config = AdjustConfig(getAndroidContext(), appToken, env)
            config.setLogLevel(LogLevel.VERBOSE)
            config.setNeedsCost(true)
            // Links Adjust's data to the current identity's deviceId.
            config.setExternalDeviceId(ServiceLocator.currentIdentity.value.deviceId)

            val remoteConfig = ServiceLocator.settingsProviderLazy.value.config()
            if (remoteConfig.attributionConfigUpdate || remoteConfig.enableSmartInterstitials) {
                // A level index of zero or below is reloaded from preferences, so the
                // fresh-install test below sees the stored level.
                if (AnalyticsEvents.levelIndex <= 0) AnalyticsEvents.levelIndex = PreferenceCache.getInt(AnalyticsEvents.levelKey)
                // the attribution delegate is set up only once, on a fresh install
                if (AnalyticsEvents.levelIndex == 0 && PreferenceCache.getInt(FIRST_START_KEY) == 0) {
                    // The key is written before launching, so a second runAttribution call cannot
                    // start a second loop.
                    PreferenceCache.putInt(FIRST_START_KEY, 1)
                    getAppScope().launch(ServiceLocator.dispatcherProviderLazy.value.io()) {
                        handleAdjustAttribution()
                    }
                    SayKitLogger.get().log("SayKit: Attribution: Delegate set up.")
                }
            }
            // Adjust starts after the loop is launched; this is harmless because the loop rechecks
            // Adjust.getAttribution every second until it is non-null.
            Adjust.onCreate(config)
            AnalyticsEvents.trackEvent("attribution", extra = "adjust")
            SayKitLogger.get().log("SayKit: AttributionManager adjust selected.")
            // Runs on Main; pollAdjustId only suspends between attempts, so it does not block that
            // thread.
            getAppScope().launch(Dispatchers.Main) {
                pollAdjustId()
            }
        } else {
            SayKitLogger.get().log("SayKit: Attribution is not selected. Name: $attribution")
            AnalyticsEvents.trackEvent("attribution_error", extra = "Attribution is not selected. Name: ${attribution}")
        }
    }

    fun getAnalyticsSender(): AnalyticsSender {
        return ServiceLocator.analyticsTrackerLazy.value
    }

    private fun getAndroidContext(): Context = ServiceLocator.context

    private fun getExceptionLogger(): SayKitLogger = ServiceLocator.exceptionLogger

    private fun getCrashReporter(): CrashReporter = CrashReporter

    private fun getAppScope(): CoroutineScope = ServiceLocator.appScope

    private fun getAppInfo(): AppInfo = ServiceLocator.appInfo.value

    /**
     * Reads the whole source as UTF-8, and use closes it afterwards.
     */
    private fun readSourceAsString(source: Source): String = source.buffer().use { it.readUtf8() }

    /**
     * Any error, such as a missing asset, is sent to the logger, analytics and Crashlytics, and
     * the function returns null.
     */
    private fun readFile(fileName: String): String? = try {
        val stream = getAndroidContext().assets.open(fileName).source()
        readSourceAsString(stream)
    } catch (e: Throwable) {
        getExceptionLogger().log("[AttributionManager][readFile]", e)
        getAnalyticsSender().trackDebug("sk_exception", "[AttributionManager][readFile]", e.message)
        getCrashReporter().crashlytics.recordException(e)
        null
    }

    /**
     * A parse failure is reported the same way as in readFile and yields null.
     */
    private fun deserializeData(json: String): AttributionData? = try {
        json.fromJson<AttributionData>()
    } catch (e: Throwable) {
        getExceptionLogger().log("[AttributionManager][deserializeData]", e)
        getAnalyticsSender().trackDebug("sk_exception", "[AttributionManager][deserializeData]", e.message)
        getCrashReporter().crashlytics.recordException(e)
        null
    }

    suspend fun requestConversionData(payload: String) {
        // The count is saved before the request is sent, so failed attempts are counted too. For
        // example, a stored 2 sends attempt=3 and saves 3.
        var count = PreferenceCache.getInt(REQUEST_COUNT_KEY)
        count++
        val idfa = ServiceLocator.advertisingInfo.value.idfa
        val idfv = ServiceLocator.currentIdentity.value.deviceId
        val appKey = SdkState.settings.appKey
        val build = getAppInfo().version.name
        val ts = Clock.now().toInt()
        val installTs = ImpressionLogManager.firstStartTimestamp
        val saykit = ServiceLocator.versionProviderLazy.value.sdkVersion
        val configVersion = ConfigVersion.current()

        val url = "$attributionUrl?idfa=${idfa}&idfv=${idfv}&appKey=${appKey}&version=${build}&ts=${ts}&installTs=${installTs}&saykit=${saykit}&config_version=${configVersion}&attempt=${count}"
        PreferenceCache.putInt(REQUEST_COUNT_KEY, count)
        SayKitLogger.get().log("SayKit: Attribution CheckConfig $url")
        // A non-empty error ends the call without touching attributionDone, so the loop sends the
        // attribution again one second later.
        val (data, error) = NetworkState.request(url, maxAttributionRequests, payload)
        if (error.isNotEmpty()) {
            SayKitLogger.get().log("SayKit: RequestConversionData: $error")
            return
        }

        if (data.isEmpty()) {
            SayKitLogger.get().log("SayKit: RequestConversionData: empty data")
            return
        }

        // Malformed JSON is only logged; attributionDone stays unchanged.
        val response = try {
            SayKitLogger.get().log("Attribution: $data")
            data.fromJson<ConversionResponse>()
        } catch (e: Throwable) {
            SayKitLogger.get().log("Attribution: error: ${e.message}")
            return
        }

        // For example, retry 30 makes the loop wait 30 seconds before asking again, while retry 0
        // or below finishes it. reloadConfig 1 finishes it even when retry is positive.
        adjustAttributionRetrySeconds = response.retry
        if (adjustAttributionRetrySeconds <= 0) attributionDone = true
        if (response.reloadConfig == 1) {
            attributionDone = true
            SayKitLogger.get().log("Attribution: Reload Config")
            ServiceLocator.remoteConfigManagerLazy.value.downloadConfig()
        } else if (response.success == 0) {
            SayKitLogger.get().log("Attribution: Error: ${response.error}")
        }
    }

    /**
     * Each round returns if attributionDone is set, waits any server-requested delay, then handles
     * a non-null Adjust attribution and sleeps one second. A null attribution just waits for the
     * next round.
     */
    private suspend fun handleAdjustAttribution() {
        while (true) {
            if (attributionDone) return
            SayKitLogger.get().log("SayKit: WaitingForAdjustAttribution.")
            if (adjustAttributionRetrySeconds > 0) {
                SayKitLogger.get().log("SayKit: WaitingForAdjustAttribution. Skip because of adjustAttributionRetrySeconds = $adjustAttributionRetrySeconds")
                delay(adjustAttributionRetrySeconds.seconds)
                // Resetting the value makes the delay apply once per server reply, not on every
                // round.
                adjustAttributionRetrySeconds = 0
            }

            val adjustAttribution: AdjustAttribution? = Adjust.getAttribution()
            if (adjustAttribution != null) {
                SayKitLogger.get().log("SayKit: adjustAttributionChangedDelegate.")
                val settings = ServiceLocator.settingsProviderLazy.value
                if (settings.config().enableSmartInterstitials) {
                    val data = JsonObject()
                    data.addProperty("adgroup", adjustAttribution.adgroup)
                    data.addProperty("adid", adjustAttribution.adid)
                    data.addProperty("campaign", adjustAttribution.campaign)
                    data.addProperty("clickLabel", adjustAttribution.clickLabel)
                    // A NaN cost is replaced by 0.0, so the debug JSON holds a plain number.
                    data.addProperty("costAmount", adjustAttribution.costAmount.takeIf { !it.isNaN() } ?: 0.0)
                    data.addProperty("costCurrency", adjustAttribution.costCurrency)
                    data.addProperty("costType", adjustAttribution.costType)
                    data.addProperty("creative", adjustAttribution.creative)
                    data.addProperty("fbInstallReferrer", adjustAttribution.fbInstallReferrer)
                    data.addProperty("network", adjustAttribution.network)
                    data.addProperty("trackerName", adjustAttribution.trackerName)
                    data.addProperty("trackerToken", adjustAttribution.trackerToken)
                    getAnalyticsSender().trackDebug("sk_adjust_attribution", data.toString())

                    val adjustNetwork = adjustAttribution.network.orEmpty
                    val fbInstallReferrer = adjustAttribution.fbInstallReferrer.trimOrNullIfBlank
                    // Only users whose first start is not yet tracked can be unlocked.
                    val isTracked = ServiceLocator.firstStartTrackerLazy.value.isTracked()
                    if (!isTracked) {
                        // Lowercases the network and strips spaces. For example, "Untrusted
                        // Devices" becomes "untrusteddevices" and "Organic" becomes "organic".
                        val networkKey = adjustNetwork.lowercase().replace(" ", "")
                        // An organic network counts only when trimOrNullIfBlank gave a null
                        // referrer; untrusted devices count whatever their referrer.
                        if ((networkKey == "organic" && fbInstallReferrer == null) || networkKey == "untrusteddevices") {
                            getAnalyticsSender().trackDebug("sk_smart_user", "{ network=${adjustNetwork}; fbInstallReferrer=${fbInstallReferrer}}")
                            LoaderState.unlock()
                        }
                    }
                }

                // When this flag is set, finishing depends on the server reply from
                // requestConversionData; when it is off, the first attribution seen ends the loop.
                if (settings.config().attributionConfigUpdate) {
                    val payload = AdjustPayload()
                    payload.setAdid(adjustAttribution.adid)
                    payload.setAdgroup(adjustAttribution.adgroup)
                    payload.setCampaign(adjustAttribution.campaign)
                    payload.setClickLabel(adjustAttribution.clickLabel)
                    payload.setCreative(adjustAttribution.creative)
                    payload.setNetwork(adjustAttribution.network)
                    payload.setTrackerName(adjustAttribution.trackerName)
                    payload.setTrackerToken(adjustAttribution.trackerToken)

                    val json = payload.toJson()
                    SayKitLogger.get().log("SayKit: Attribution: $json")
                    requestConversionData(json)
                } else {
                    attributionDone = true
                }
                SayKitLogger.get().log("SayKit: WaitingForAdjustAttribution. Done!")
            }
            // Every round sleeps here, including rounds that handled an attribution without
            // finishing, so the attribution is posted again each round until the server's reply
            // ends the loop.
            delay(1.seconds)
        }
    }

    suspend fun pollAdjustId() {
        // Up to 15 attempts 2 seconds apart. Each miss, including the fifteenth, waits, so a
        // device id that never arrives costs about 30 seconds.
        while (adidCheckCount < 15) {
            adidCheckCount++
            val id = Adjust.getAdid()

            if (!id.isNullOrEmpty()) {
                // Forcing the count to 15 makes any later pollAdjustId call skip the loop.
                adidCheckCount = 15
                AnalyticsEvents.trackEvent("adjust_id", extra = id)
                return
            } else {
                delay(2.seconds)
            }
        }
    }
}
