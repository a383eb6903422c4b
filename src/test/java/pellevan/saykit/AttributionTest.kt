/*
 * Tests how AttributionManager starts Adjust from a settings file in the app's assets, posts the
 * Adjust attribution to /live/attribution in a loop that follows the server's retries, unlocks the
 * smart-user flag for some networks, and polls the Adjust id. Each test first runs the SDK once
 * through SdkTestBase.start. Because AttributionManager, PreferenceCache and the Adjust stub keep
 * their state across runs, freshInstall resets that state before each further runAttribution.
 * Results are read back from the requests the mock server recorded and from the events that
 * reached /events/.
 */
package pellevan.saykit

import android.app.Activity
import android.content.res.AssetManager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import pellevan.saykit.runtime.AnalyticsEvents
import pellevan.saykit.runtime.AttributionManager
import pellevan.saykit.runtime.CoroutineRunner
import pellevan.saykit.runtime.ImpressionLogManager
import pellevan.saykit.runtime.LoaderState
import pellevan.saykit.runtime.PreferenceCache
import pellevan.saykit.runtime.ServiceLocator

class AttributionTest : SdkTestBase() {

    /** An Activity whose assets hold only the attribution settings given. */
    class SettingsActivity : Activity() {
        var settings: AssetManager? = null

        /**
         * Until settings is set, the Activity uses its own assets, so that building and setting it
         * up with Robolectric sees normal resources.
         */
        override fun getAssets(): AssetManager = settings ?: super.getAssets()
    }

    /**
     * Runs attribution against the given settings text. It packs the text into a temporary APK,
     * points a fresh Activity's assets at it, and makes that Activity the one ServiceLocator hands
     * out. Adjust.startedWith is cleared first, so a caller can tell whether this run started
     * Adjust.
     */
    private fun runAttributionWith(settingsJson: String) {
        val apk = File.createTempFile("settings", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            // AssetManager.addAssetPath reads the file as an APK whose assets sit under assets/,
            // so the entry needs that prefix.
            it.putNextEntry(ZipEntry("assets/saykit_attribution_settings.json"))
            it.write(settingsJson.toByteArray())
        }
        val host = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        @Suppress("DEPRECATION")
        host.settings = AssetManager().apply { addAssetPath(apk.path) }
        ServiceLocator.activity = host
        Adjust.startedWith = null
        AttributionManager.runAttribution()
    }

    /**
     * Makes the next runAttribution act as on a first start on this install. It zeroes the level,
     * the first-start flag, the request count and the unlocked flag, clears attributionDone, and
     * sets what the Adjust stub's getAttribution returns.
     */
    private fun freshInstall(attribution: AdjustAttribution?) {
        Thread.sleep(1100) // a loop that is done leaves its last one-second wait
        AnalyticsEvents.levelIndex = 0
        PreferenceCache.putInt(AnalyticsEvents.levelKey, 0)
        PreferenceCache.putInt(AttributionManager.FIRST_START_KEY, 0)
        PreferenceCache.putInt(AttributionManager.REQUEST_COUNT_KEY, 0)
        PreferenceCache.putInt(LoaderState.UNLOCKED_KEY, 0)
        AttributionManager.attributionDone = false
        Adjust.serverAttribution = attribution
    }

    /**
     * The fixed adid and campaign are read back from the posted payload in the loop test.
     */
    private fun attribution(network: String, fbInstallReferrer: String? = null) = AdjustAttribution().apply {
        adid = "adid-1"
        campaign = "spring"
        this.network = network
        this.fbInstallReferrer = fbInstallReferrer
    }

    @Test
    fun runAttributionStartsAdjustFromTheAssetOrReportsWhyNot() {
        // start() has already run attribution once with the packaged asset. The asserts check the
        // Adjust config it built, whose external device id is the SDK's own device id, and the
        // attribution event that names adjust.
        start()
        val config = Adjust.startedWith!!
        assertEquals("<placeholder>" to "production", config.appToken to config.environment)
        assertEquals(ServiceLocator.currentIdentity.value.deviceId, config.given["externalDeviceId"])
        assertEquals("adjust", awaitEvent("attribution")["extra"].asString)

        // Neither unparsable settings nor settings naming another provider start Adjust. Each run
        // instead sends one attribution_error event, and they arrive in run order.
        runAttributionWith("{not json")
        assertNull(Adjust.startedWith)
        runAttributionWith("""{"attribution": "appsflyer", "attributionToken": "t"}""")
        assertNull(Adjust.startedWith)

        eventually(Duration.ofSeconds(1)) { eventsNamed("attribution_error").size == 2 }
        val (unparsed, otherName) = eventsNamed("attribution_error")
        assertEquals("[AttributionManager][RunAttribution] data=null", unparsed["extra"].asString)
        assertEquals("Attribution is not selected. Name: appsflyer", otherName["extra"].asString)
    }

    @Test
    fun attributionLoopPostsTheAttributionAndFollowsTheServersRetries() {
        AnalyticsEvents.levelIndex = 1
        start("""{"attributionConfigUpdate": true, "enableSmartInterstitials": true, "config_version": 5}""")
        freshInstall(attribution("Google Ads"))
        // The list gives one reply per request until its last, so the first post is asked to retry
        // after 3 s and the second ends the loop with success.
        replies["/live/attribution"] = mutableListOf("""{"retry": 3}""", """{"retry": 0, "success": 1}""")
        AttributionManager.runAttribution()

        eventually { requests("/live/attribution").size == 2 }
        val (first, second) = requests("/live/attribution")
        // The server's retry is in seconds: 3 gives at least 3000 ms between the two posts.
        assertTrue(second.at - first.at >= 3000)
        val url = ("http://x" + first.path).toHttpUrl()
        assertEquals(ServiceLocator.advertisingInfo.value.idfa, url.queryParameter("idfa"))
        assertEquals(ServiceLocator.currentIdentity.value.deviceId, url.queryParameter("idfv"))
        assertEquals("example-app-key", url.queryParameter("appKey"))
        assertEquals(ServiceLocator.appInfo.value.version.name, url.queryParameter("version"))
        assertEquals(ImpressionLogManager.firstStartTimestamp.toString(), url.queryParameter("installTs"))
        // attempt counts from 1 here and is 2 on the retried post.
        assertEquals(listOf("2023121900", "5", "1"), listOf("saykit", "config_version", "attempt").map { url.queryParameter(it) })
        assertTrue(url.queryParameter("ts")!!.toInt() >= ImpressionLogManager.firstStartTimestamp)
        assertEquals("2", ("http://x" + second.path).toHttpUrl().queryParameter("attempt"))
        val payload = JsonParser.parseString(first.body).asJsonObject
        assertEquals(listOf("adid-1", "spring", "Google Ads"), listOf("adid", "campaign", "network").map { payload[it].asString })
        assertEquals("Google Ads", JsonParser.parseString(awaitEvent("sk_adjust_attribution")["extra"].asString).asJsonObject["network"].asString)
        eventually { AttributionManager.attributionDone }

        // The first start flag is stored: a second start on this install doesn't loop again.
        Thread.sleep(1100)
        AttributionManager.attributionDone = false
        AttributionManager.runAttribution()
        // Two seconds of wall clock give any loop time to post, yet the count stays at the first
        // run's two posts.
        Thread.sleep(2000)
        assertEquals(2, requests("/live/attribution").size)

        // A reload request ends the loop and downloads the remote config again.
        freshInstall(attribution("Google Ads"))
        replies["/live/attribution"] = mutableListOf("""{"retry": 5, "reloadConfig": 1}""")
        AttributionManager.runAttribution()
        // Two config requests: one from start and one from the reload.
        eventually { requests("/config/").size == 2 }
        eventually { AttributionManager.attributionDone }
        // The reply's retry of 5 s is not followed: 1.5 s later only this run's single post has
        // been added, three in all.
        Thread.sleep(1500)
        assertEquals(3, requests("/live/attribution").size)
    }

    @Test
    fun smartUserIsUnlockedForOrganicInstallsWithoutFacebookReferrerAndUntrustedDevices() {
        start("""{"enableSmartInterstitials": true}""")
        // Organic installs without a Facebook install referrer and Untrusted Devices unlock (1); a
        // Facebook referrer or the Facebook Installs network leaves 0.
        val cases = listOf(
            attribution("Organic") to 1,
            attribution("Untrusted Devices") to 1,
            attribution("Organic", fbInstallReferrer = "fb-ref") to 0,
            attribution("Facebook Installs") to 0,
        )
        for ((attribution, unlocked) in cases) {
            freshInstall(attribution)
            AttributionManager.runAttribution()
            eventually { AttributionManager.attributionDone }
            // The message argument is the network, so a failing case names itself.
            assertEquals(attribution.network, unlocked, PreferenceCache.getInt(LoaderState.UNLOCKED_KEY))
        }
        // The marker is tracked after every case, so once it reaches the server all earlier
        // sk_smart_user events have been sent.
        AnalyticsEvents.trackEvent("smart_user_marker")
        awaitEvent("smart_user_marker")
        assertEquals(
            listOf("{ network=Organic; fbInstallReferrer=null}", "{ network=Untrusted Devices; fbInstallReferrer=null}"),
            eventsNamed("sk_smart_user").map { it["extra"].asString },
        )
    }

    @Test
    fun adjustIdIsTrackedOnceWithinFifteenChecksPerProcess() {
        // The check count lives for the whole process and is shared by the tests, so it is reset
        // before start.
        AttributionManager.adidCheckCount = 0
        Adjust.serverAdid = null
        start()
        // No adid during the first 4 s of looper time; once it appears, 10 s more let the poll
        // find it, and it is tracked exactly once.
        idleMain(Duration.ofSeconds(4))
        Adjust.serverAdid = "adid-7"
        idleMain(Duration.ofSeconds(10))
        assertEquals("adid-7", awaitEvent("adjust_id")["extra"].asString)
        assertEquals(1, eventsNamed("adjust_id").size)

        AttributionManager.adidCheckCount = 0
        Adjust.serverAdid = null
        // With no adid, the poll is still running after 29 s of main-looper time and has ended at
        // 30 s, the span the test name's fifteen checks cover here.
        val poll = CoroutineRunner.run { AttributionManager.pollAdjustId() }
        idleMain(Duration.ofSeconds(29))
        assertTrue(poll.isActive)
        idleMain(Duration.ofSeconds(1))
        assertFalse(poll.isActive)
        // adidCheckCount is not reset after the used-up poll, so a later poll in this process
        // tracks nothing, even with adid-8 present.
        Adjust.serverAdid = "adid-8"
        CoroutineRunner.run { AttributionManager.pollAdjustId() }
        AnalyticsEvents.trackEvent("adid_marker")
        awaitEvent("adid_marker")
        assertTrue(eventsNamed("adjust_id").none { it["extra"].asString == "adid-8" })
    }
}
