/*
 * Tests AnalyticsEvents and PreferenceCache on a started SDK, reading queued event JSON back
 * through SdkTestBase helpers. The cases cover the fields and defaults of tracked events, pairing
 * of chunk starts with completion or failure, offer throttling per ad id, delayed events and their
 * cancellation, and preferences that read back at once and reach SharedPreferences in order.
 */
package pellevan.saykit

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pellevan.saykit.runtime.AnalyticsEvents
import pellevan.saykit.runtime.CoroutineRunner
import pellevan.saykit.runtime.DelayedEventTrack
import pellevan.saykit.runtime.InterstitialAdManager
import pellevan.saykit.runtime.PreferenceCache
import pellevan.saykit.runtime.SdkConfig
import pellevan.saykit.runtime.SdkState
import pellevan.saykit.runtime.ServiceLocator

class AnalyticsEventsTest : SdkTestBase() {

    @Test
    fun trackedEventsCarryDeviceSessionAndGameStateInTheirJson() {
        // Remote segment 2, with no local override yet, makes the version end in .2, as asserted
        // below.
        start("""{"runtime": {"segment": 2}}""")
        AnalyticsEvents.levelIndex = 0
        // The level field reads this stored 4.
        PreferenceCache.putInt(AnalyticsEvents.levelKey, 4)
        PreferenceCache.putInt("SAYKIT_ANALYTIC_SCURRENCY", 120)
        // A negative param2 of -3 is sent as 0, per the assertion below.
        AnalyticsEvents.trackEvent("level_up", tag = "t", param1 = 5, param2 = -3, extra = "e")
        AnalyticsEvents.trackEvent("level_up")
        // An empty name sends no event, which the none check below confirms.
        AnalyticsEvents.trackEvent("")
        // Explicit session and time replace the generated ones, and param4 comes back as the text
        // 9.
        AnalyticsEvents.trackEventWithDefaults("shop_open", param4 = 9, session = "s-1", time = "2026-01-02 03:04:05")

        val shop = awaitEvent("shop_open")
        val (first, second) = eventsNamed("level_up")
        val identity = ServiceLocator.currentIdentity.value
        assertEquals(identity.deviceId, first["device_id"].asString)
        assertEquals(identity.deviceName, first["device_name"].asString)
        assertEquals(identity.deviceOs, first["device_os"].asString)
        assertEquals(ServiceLocator.advertisingInfo.value.idfa, first["idfa"].asString)
        assertEquals(ServiceLocator.appInfo.value.version.name + ".2", first["version"].asString)
        assertEquals(listOf(5, 0, 4, 120, 0), listOf("param1", "param2", "level", "scurrency", "hcurrency").map { first[it].asInt })
        assertEquals("t", first["tag"].asString)
        assertEquals("e", first["extra"].asString)
        assertTrue(first["time"].asString.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
        assertTrue(first["ptime"].asInt >= 0)
        // No player id was set on the identity, so the key is left out rather than sent empty.
        assertFalse(first.has("player_id"))
        // Two sends of one name get consecutive sequence numbers from EventSequence.
        assertEquals(first["sequence"].asInt + 1, second["sequence"].asInt)
        assertEquals(first["session"].asString, second["session"].asString)
        assertEquals(listOf("s-1", "2026-01-02 03:04:05", "9"), listOf("session", "time", "param4").map { shop[it].asString })
        assertTrue(events().none { it["event"].asString.isEmpty() })

        // A local override of 0 or more wins over the remote segment; 0 leaves the version bare.
        SdkState.settings = SdkConfig("example-app-key", overrideAnalyticSegment = 0)
        AnalyticsEvents.trackEvent("bare_version")
        assertEquals(ServiceLocator.appInfo.value.version.name, awaitEvent("bare_version")["version"].asString)
    }

    @Test
    fun aStartedChunkIsTrackedOnceAsCompletedOrFailed() {
        start()
        // Starting on a fresh second makes the one-second wait below read as param2 = 1 on the
        // completed event.
        awaitFreshSecond()
        AnalyticsEvents.onChunkStarted(3, "forest")
        Thread.sleep(1000)
        AnalyticsEvents.onChunkCompleted("int-1")
        // Only the first completion after a start is tracked; int-2 and the failure int-3 find no
        // open chunk.
        AnalyticsEvents.onChunkCompleted("int-2")
        AnalyticsEvents.onChunkFailed("int-3")
        AnalyticsEvents.onChunkStarted(4, "cave")
        // The new start opens chunk 4, which this failure closes, with the failing id in extra2.
        AnalyticsEvents.onChunkFailed("int-4")
        // Waiting for a marker sent last gives the earlier events time to arrive.
        AnalyticsEvents.trackEvent("chunk_marker")
        awaitEvent("chunk_marker")

        val completed = eventsNamed("chunk_completed").single()
        assertEquals(listOf("3", "1", "forest", "int-1"), listOf("param1", "param2", "extra", "extra2").map { completed[it].asString })
        val failed = eventsNamed("chunk_failed").single()
        assertEquals(listOf("4", "cave", "int-4"), listOf("param1", "extra", "extra2").map { failed[it].asString })
    }

    @Test
    fun offersReportAvailabilityAndAreThrottledPerAdId() {
        start()
        // With rewarded marked loaded, the rewarded offer reads 1 for param1 and param2, while the
        // interstitial offer, with nothing loaded, reads 0 and 0.
        InterstitialAdManager.rewardedLoaded = true
        AnalyticsEvents.trackOffer("rv-1", "shop", isRvAd = true)
        AnalyticsEvents.trackOffer(null, "menu", isRvAd = false)
        // Map from ad id to the value that trackOfferThrottled reads and updates.
        val offers = linkedMapOf<String?, Int>()
        AnalyticsEvents.trackOfferThrottled("int-1", "throttled", offers, isRvAd = false)
        // A repeat for int-1 straight away is dropped, but a different id, int-2, goes through.
        AnalyticsEvents.trackOfferThrottled("int-1", "throttled", offers, isRvAd = false)
        AnalyticsEvents.trackOfferThrottled("int-2", "throttled", offers, isRvAd = false)
        // Moving int-1's stored value back by 5 lets its next offer through.
        offers["int-1"] = offers.getValue("int-1") - 5
        AnalyticsEvents.trackOfferThrottled("int-1", "throttled", offers, isRvAd = false)
        AnalyticsEvents.trackEvent("offer_marker")
        awaitEvent("offer_marker")

        val rewarded = eventsNamed("rewarded_offer").single()
        assertEquals(listOf("1", "1", "rv-1", "shop"), listOf("param1", "param2", "extra", "extra2").map { rewarded[it].asString })
        val interstitial = eventsNamed("interstitial_offer")
        assertEquals(listOf("0", "0", "", "menu"), listOf("param1", "param2", "extra", "extra2").map { interstitial[0][it].asString })
        assertEquals(listOf("int-1", "int-2", "int-1"), interstitial.drop(1).map { it["extra"].asString })
    }

    @Test
    fun delayedEventIsTrackedFiveSecondsLaterUnlessCancelled() {
        start()
        // The returned job stays active until the delayed event is tracked.
        val job = CoroutineRunner.run(DelayedEventTrack("late", null, "x"))
        val dropped = CoroutineRunner.run(DelayedEventTrack("dropped", "a", "b"))
        // At 4.9 s the job is still waiting; 0.1 s more reaches the 5 s delay.
        idleMain(Duration.ofMillis(4900))
        assertTrue(job.isActive)
        // Cancelled before its delay ends, so the dropped event is never sent.
        dropped.cancel()
        idleMain(Duration.ofMillis(100))
        assertFalse(job.isActive)

        val late = awaitEvent("late")
        // A null first extra arrives as an empty string.
        assertEquals("" to "x", late["extra"].asString to late["extra2"].asString)
        assertTrue(eventsNamed("dropped").isEmpty())
    }

    @Test
    fun preferencesReadBackAtOnceAndReachSharedPreferencesInLaunchOrder() {
        start()
        // Fifty quick writes, then reads that return the last value at once, before
        // SharedPreferences need have been written.
        for (i in 1..50) PreferenceCache.putInt("test_counter", i)
        PreferenceCache.putString("test_name", "first")
        PreferenceCache.putString("test_name", "last")
        assertEquals(50, PreferenceCache.getInt("test_counter"))
        assertEquals("last", PreferenceCache.getString("test_name"))

        PreferenceCache.putInt("test_done", 1)
        // Once this later key has landed, the earlier writes, launched first, have landed too, so
        // the checks below hold.
        eventually { ServiceLocator.sharedPreferences.getInt("test_done", 0) == 1 }
        assertEquals(50, ServiceLocator.sharedPreferences.getInt("test_counter", 0))
        assertEquals("last", ServiceLocator.sharedPreferences.getString("test_name", null))
    }
}
