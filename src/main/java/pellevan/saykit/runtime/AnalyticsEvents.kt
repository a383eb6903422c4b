/*
 * Builds analytics event JSON and queues it for the events collector. trackEvent and the chunk and
 * offer helpers all go through trackEventWithDefaults into sendEvent. sendEvent clamps negative
 * params to 0, then gathers the segment-based version, the device identity, cached level and
 * currency values and play time. It enqueues the body on the sender's queue after pointing the
 * queue at the app-key URL. Object-level state holds the cached level and currency values, the
 * chunk begun by onChunkStarted and closed by onChunkCompleted or onChunkFailed, and the cooldown
 * used for throttling offers.
 */
package pellevan.saykit.runtime

import by.pellevan.EventCategory

import com.google.gson.JsonObject

object AnalyticsEvents {

    /**
     * The session and time defaults are evaluated anew on each call. This path always passes
     * sendImmediately and avoidTracking as false, so events are queued without a flush.
     */
    internal fun trackEventWithDefaults(eventName: String,
                               param1: Int = 0,
                               param2: Int = 0,
                               param3: Int = 0,
                               param4: Int = 0,
                               extra: String = "",
                               extra2: String = "",
                               tag: String = "",
                               session: String = ServiceLocator.sessionLabel.value.getLabel(),
                               time: String = ServiceLocator.currentDateTime.value.value) {

        sendEvent(
                eventName,
                false,
                false,
                session,
                time,
                param1,
                param2,
                param3,
                param4,
                extra,
                extra2,
                tag)
    }

    /**
     * Takes tag as its second parameter, unlike trackEventWithDefaults, and always sends param4 as
     * 0.
     */
    fun trackEvent(eventName: String,
                   tag: String = "",
                   param1: Int = 0,
                   param2: Int = 0,
                   param3: Int = 0,
                   extra: String = "",
                   extra2: String = "") {

        trackEventWithDefaults(eventName, param1, param2, param3, 0, extra, extra2, tag)
    }

    private fun sendEvent(eventName: String,
                  sendImmediately: Boolean,
                  avoidTracking: Boolean,
                  session: String,
                  time: String,
                  param1: Int,
                  param2: Int,
                  param3: Int,
                  param4: Int,
                  extra: String,
                  extra2: String,
                  tag: String) {
        // An empty event name is only logged and dropped; nothing is queued.
        if (eventName.isEmpty()) {
            SayKitLogger.get().log("AnalyticsEvent: trackEvent method has null eventName param.")
            return
        }

        // Negative params are clamped to 0 with a log line; for example, param1 = -3 is sent as 0.
        var realParam1 = param1
        if (realParam1 < 0) {
            SayKitLogger.get().log("AnalyticsEvent: {$eventName} event has param1 less than 0.")
            realParam1 = 0
        }

        var realParam2 = param2
        if (realParam2 < 0) {
            SayKitLogger.get().log("AnalyticsEvent: {$eventName} event has param2 less than 0.")
            realParam2 = 0
        }

        var realParam3 = param3
        if (realParam3 < 0) {
            SayKitLogger.get().log("AnalyticsEvent: {$eventName} event has param3 less than 0.")
            realParam3 = 0
        }

        var realParam4 = param4
        if (realParam4 < 0) {
            SayKitLogger.get().log("AnalyticsEvent: {$eventName} event has param4 less than 0.")
            realParam4 = 0
        }

        // Any override of 0 or more wins over the config segment, so an override of 0 forces
        // segment 0 and a negative override defers to the config.
        val segment = if(SdkState.settings.overrideAnalyticSegment >= 0) {
            SdkState.settings.overrideAnalyticSegment
        } else {
            SdkState.config().runtime.segment
        }

        val eventsQueue = ServiceLocator.eventsQueue.value

        val url = "https://track.events-collector.example/events/${SdkState.settings.appKey}"

        val idfa = ServiceLocator.advertisingInfo.value.idfa
        val deviceId = ServiceLocator.currentIdentity.value.deviceId
        val deviceOs = ServiceLocator.currentIdentity.value.deviceOs
        val deviceName = ServiceLocator.currentIdentity.value.deviceName

        // The segment is appended to the app version only when positive; for example, version
        // "1.4" with segment 3 gives "1.4.3", and segment 0 gives "1.4".
        val eventVersion = if (segment > 0) {
            "${ServiceLocator.appInfo.value.version.name}.$segment"
        } else {
            ServiceLocator.appInfo.value.version.name
        }

        // Values of zero or less are reread from PreferenceCache on every event, so a stored 0 is
        // fetched each time.
        if (levelIndex <= 0) levelIndex = PreferenceCache.getInt(levelKey)
        val localLevelIndex = levelIndex

        if (scurrency <= 0) scurrency = PreferenceCache.getInt(scurrencyKey)
        val localSCurrency = scurrency

        if (hcurrency <= 0) hcurrency = PreferenceCache.getInt(hcurrencyKey)
        val localHCurrency = hcurrency

        // Play time is truncated to whole seconds.
        val ptime = ServiceLocator.currentPlaytime.value.getValue().inWholeSeconds.toInt()

        // The flag is true when avoidTracking is set or when the name is a known old event name or
        // starts with a known prefix; it is handed to enqueue as is.
        val loggableEvent = avoidTracking || ServiceLocator.eventClassifier.value.let {
            it.saykitOldEventNames.contains(eventName) ||
                    it.saykitEventPrefixes.any { prefix -> eventName.startsWith(prefix) }
        }

        // The sequence number is taken per event name before the JSON is built, so it advances
        // even if later steps fail.
        val sequence = ServiceLocator.eventSequence.value.next(eventName)
        val playerId = ServiceLocator.currentIdentity.value.playerId

        val json = JsonObject()
        json.addProperty("device_id", deviceId)
        json.addProperty("device_name", deviceName)
        json.addProperty("device_os", deviceOs)
        json.addProperty("idfa", idfa)
        json.addProperty("saykit", ServiceLocator.versionProviderLazy.value.sdkVersion)
        json.addProperty("sequence", sequence)
        json.addProperty("session", session)
        json.addProperty("time", time)
        json.addProperty("version", eventVersion)
        json.addProperty("event", eventName)
        json.addProperty("param1", realParam1)
        json.addProperty("param2", realParam2)
        json.addProperty("param3", realParam3)
        json.addProperty("param4", realParam4)
        json.addProperty("extra", extra)
        json.addProperty("extra2", extra2)
        json.addProperty("tag", tag)
        json.addProperty("level", localLevelIndex)
        json.addProperty("hcurrency", localHCurrency)
        json.addProperty("scurrency", localSCurrency)
        json.addProperty("ptime", ptime)
        // player_id is left out of the JSON entirely when absent, rather than sent as null.
        if (playerId != null) {
            json.addProperty("player_id", playerId)
        }
        val body = json.toString()
        eventsQueue.dependencies.logger.log("[EventsQueue] event=$eventName, json=$body")

        val sender = eventsQueue.dependencies.eventsSender
        // The URL is set before every enqueue, so the queue targets the current app key.
        sender.queue.setUrl(url)
        sender.queue.enqueue(body, EventCategory.DEFAULT, loggableEvent)
        // Only a caller passing sendImmediately gets a flush. The paths shown here never do.
        if (sendImmediately) {
            sender.queue.flush()
        }
    }

    /**
     * Overwrites any chunk already in progress without reporting it.
     */
    fun onChunkStarted(chunkId: Int, tag: String) {
        this.chunkId = chunkId
        chunkTag = tag
        chunkStartTime = Clock.now().toInt()
    }

    fun onChunkCompleted(interstitialId: String) {
        // Reports only when both the chunk id and start time are positive. It then resets both to
        // -1, so a second call is a no-op. For example, a start at 1000 and now 1030 give param2 =
        // 30.
        if (chunkId > 0 && chunkStartTime > 0) {
            val duration = Clock.now().toInt() - chunkStartTime
            trackEventWithDefaults(
                "chunk_completed",
                chunkId,
                duration,
                extra = chunkTag,
                extra2 = interstitialId,
            )
            chunkStartTime = -1
            chunkId = -1
        }
    }

    /**
     * Mirrors onChunkCompleted but sends chunk_failed, and likewise clears the chunk so only the
     * first outcome is reported.
     */
    fun onChunkFailed(interstitialId: String) {
        if (chunkId > 0 && chunkStartTime > 0) {
            val duration = Clock.now().toInt() - chunkStartTime
            trackEventWithDefaults(
                "chunk_failed",
                chunkId,
                duration,
                extra = chunkTag,
                extra2 = interstitialId,
            )
            chunkStartTime = -1
            chunkId = -1
        }
    }

    /**
     * param1 tells whether an ad is available for the id and param2 whether one is loaded. A null
     * adId is sent as an empty extra.
     */
    fun trackOffer(
        adId: String?,
        extra: String,
        isRvAd: Boolean,
    ) {
        val param1: Int
        val param2: Int
        val eventName: String
        val eventExtra = adId ?: ""
        if (isRvAd) {
            param1 = if (SdkState.isRewardedAvailable(adId)) 1 else 0
            param2 = if (InterstitialAdManager.isRewardedLoaded()) 1 else 0
            eventName = "rewarded_offer"
        } else {
            param1 = if (SdkState.isInterstitialAvailable(adId, 0)) 1 else 0
            param2 = if (InterstitialAdManager.isInterstitialLoaded()) 1 else 0
            eventName = "interstitial_offer"
        }
        trackEventWithDefaults(eventName, param1, param2, extra = eventExtra, extra2 = extra)
    }

    /**
     * The caller owns the map of last-sent times per adId. The first offer for an id is always
     * sent. With a last send at 100, an offer at 103 is skipped because 3 < 5, and one at 105 is
     * sent. The time is stored before tracking.
     */
    fun trackOfferThrottled(
        adId: String?,
        extra: String,
        offers: LinkedHashMap<String?, Int>,
        isRvAd: Boolean,
    ) {
        val lastOffered = offers[adId]
        if (lastOffered == null || (Clock.now().toInt() - lastOffered) >= cooldownSeconds) {
            offers[adId] = Clock.now().toInt()
            trackOffer(adId, extra, isRvAd)
        }
    }

    /**
     * Compared against the difference of two Clock.now().toInt() readings in trackOfferThrottled.
     */
    private val cooldownSeconds = 5

    private val lastSentOffers = linkedMapOf<String?, Int>()
    private val lastSentOffersInterstitial = linkedMapOf<String?, Int>()

    private const val startCountKey = "SAYKIT_ANALYTIC_START_COUNT"
    private const val hcurrencyKey = "SAYKIT_ANALYTIC_HCURRENCY"
    private const val scurrencyKey = "SAYKIT_ANALYTIC_SCURRENCY"
    internal const val levelKey = "SAYKIT_ANALYTIC_LEVEL"
    private const val tutorialStepKey = "SAYKIT_TUTORIAL_STEP"
    private const val tutorialHistoryKey = "SAYKIT_TUTORIAL_HISTORY"
    private const val appVersionKey = "SAYKIT_APP_VERSION"
    private const val updateAppVersionKey = "SAYKIT_UPDATE_APP_VERSION"
    private const val firstInterstitialShownKey = "SAYKIT_ANALYTIC_FIRST_INTERSTITIAL_SHOWN"

    private var startCount = 0
    /**
     * Zero or negative means "not known yet", and sendEvent rereads it from PreferenceCache in
     * that case.
     */
    internal var levelIndex = 0
    private var scurrency = 0
    private var hcurrency = 0

    private var tagStr = ""
    private var textStr = ""

    private var chunkTag = ""
    /**
     * Starts at 0 and is reset to -1 after a report; the chunk is reported only while this and
     * chunkId are both positive.
     */
    private var chunkStartTime = 0
    private var chunkId = 0
}
