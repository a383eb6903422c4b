/*
 * Tests InAppPurchaseManager.checkInAppOnServer, which posts the purchase JSON to /iap/verify/
 * followed by the app key. A verified purchase passes the server's reply to the callback on the
 * main thread and is reported to Adjust, Firebase Analytics, Facebook and the SDK's own events;
 * any failure gives the callback an empty string. Also tests AdEarningsTracker, which reports ad
 * revenue and stores impressions only during the first week after install. Results are read from
 * what the library stubs recorded.
 */
package pellevan.saykit

import android.os.Looper
import com.adjust.sdk.Adjust
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonParser
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pellevan.saykit.runtime.AdEarning
import pellevan.saykit.runtime.AdEarningsTracker
import pellevan.saykit.runtime.AnalyticsEvents
import pellevan.saykit.runtime.Clock
import pellevan.saykit.runtime.CoroutineRunner
import pellevan.saykit.runtime.ImpressionLogManager
import pellevan.saykit.runtime.InAppPurchaseManager
import pellevan.saykit.runtime.PreferenceCache
import pellevan.saykit.runtime.RemoteConfigStore
import pellevan.saykit.runtime.RuntimeSettings
import pellevan.saykit.runtime.ServiceLocator

class PurchaseAndRevenueTest : SdkTestBase() {
    private val results = CopyOnWriteArrayList<Pair<String, Boolean>>()
    /**
     * Each result is paired with whether the callback ran on the main looper.
     */
    private val callback = SayKitInAppProductCallback { results.add(it to (Looper.myLooper() == Looper.getMainLooper())) }
    private val analytics get() = FirebaseAnalytics.getInstance(activity)
    private val facebook get() = AppEventsLogger.newLogger(activity)

    /**
     * Runs one check, waits for one new callback result, asserts it arrived on the main thread and
     * returns its text.
     */
    private fun check(json: String): String {
        val before = results.size
        CoroutineRunner.run { InAppPurchaseManager.checkInAppOnServer(json, callback) }
        eventually { results.size > before }
        assertTrue("callback on the main thread", results.last().second)
        return results.last().first
    }

    @Test
    fun verifiedPurchaseReachesCallbackAndEverySink() {
        start("""{"runtime": {"disable_fb_purchase_manager": 0, "fb_purchase_iap_revenue": 1}}""")
        val reply = """{"success": true, "adjust_iap_token": "iap-token"}"""
        replies["/iap/verify/"] = mutableListOf(reply)
        val purchase = """{"currency": "USD", "price": 1.99, "transaction_id": "t-1"}"""

        assertEquals(reply, check(purchase))
        val request = requests("/iap/verify/example-app-key").single()
        assertEquals(purchase, request.body)
        val url = ("http://x" + request.path).toHttpUrl()
        assertEquals(ServiceLocator.advertisingInfo.value.idfa, url.queryParameter("idfa"))
        assertEquals(ServiceLocator.currentIdentity.value.deviceId, url.queryParameter("idfv"))
        assertEquals(ServiceLocator.appInfo.value.version.name, url.queryParameter("version"))
        assertEquals("2023121900", url.queryParameter("saykit"))
        assertTrue(url.queryParameter("ts")!!.toLong() <= Clock.now())

        val adjustEvent = Adjust.trackedEvents.last()
        assertEquals("iap-token", adjustEvent.eventToken)
        assertEquals(mapOf("revenue" to 1.99f.toDouble(), "currency" to "USD", "orderId" to "t-1"), adjustEvent.given)
        val (name, params) = analytics.logged.last()
        assertEquals(listOf("inapp_purchase", "USD", 1.99f), listOf(name, params!!.getString("currency"), params.getFloat("value")))
        assertEquals("1.99 USD", facebook.purchases.last().let { "${it.first} ${it.second}" })
        // The expected extra keeps its leading space and a price of 1.99 with no quotes.
        assertEquals("{ \"price\":1.99,\"currency\":\"USD\"}", awaitEvent("iap_sdk_event")["extra"].asString)
        val check = awaitEvent("iap_sdk_check")
        assertEquals("1" to "success", check["param1"].asString to check["extra"].asString)

        // A free purchase sends no value, and Facebook gets none while its purchase logging is off.
        RemoteConfigStore.config = RemoteConfigStore.config.copy(runtime = RuntimeSettings(disable_fb_purchase_manager = 1, fb_purchase_iap_revenue = 1))
        val purchases = facebook.purchases.size
        check("""{"currency": "EUR", "price": 0, "transaction_id": "t-2"}""")
        // A price of 0 leaves the value parameter out of the Firebase event.
        assertFalse(analytics.logged.last().second!!.containsKey("value"))
        assertEquals(purchases, facebook.purchases.size)
    }

    @Test
    fun unverifiedPurchaseGivesAnEmptyCallbackAndTracksWhy() {
        start()
        // The first verify is refused; the second reply is parsed by SdkTestBase as status 500
        // with the body verify down.
        replies["/iap/verify/"] = mutableListOf("""{"success": false}""", "HTTP 500 verify down")
        val purchase = """{"currency": "USD", "price": 0.99, "transaction_id": "t-3"}"""

        // All three checks give an empty string. The unparsable purchase never reaches the server,
        // so only two verify requests are made.
        assertEquals("", check(purchase))
        assertEquals("", check(purchase))
        assertEquals("", check("{not json"))
        assertEquals(2, requests("/iap/verify/").size)

        AnalyticsEvents.trackEvent("iap_marker")
        awaitEvent("iap_marker")
        // A refusal gives param1 0 and serverError; a failed request gives its response body as
        // the extra.
        val (refused, failed) = eventsNamed("iap_sdk_check").takeLast(2)
        assertEquals("0" to "serverError", refused["param1"].asString to refused["extra"].asString)
        assertEquals("verify down", failed["extra"].asString)
        assertTrue(eventsNamed("sk_exception").last()["extra"].asString.startsWith("Failed to parse InAppRequestData"))
    }

    @Test
    fun adRevenueIsReportedAndImpressionsKeptForTheFirstWeek() = runBlocking {
        start()
        val ad = AdEarning()
        AdEarningsTracker(ad, 0.5f).track()
        // Tracking sets the earning's CPM to the revenue passed in.
        assertEquals(0.5f, ad.CPM)
        val (name, params) = analytics.logged.last()
        assertEquals(listOf("ads_earnings", 0.5f, "USD"), listOf(name, params!!.getFloat("value"), params.getString("currency")))
        val donate = facebook.events.last()
        assertEquals("Donate" to 0.5, donate.first to donate.second)
        assertEquals(0.5f, donate.third!!.getFloat("ads_earnings"))

        val reported = analytics.logged.size to facebook.events.size
        val unpaid = AdEarning(CPM = 0.1f)
        // Revenue 0 reports nothing and leaves the earning's CPM as it was.
        AdEarningsTracker(unpaid, 0f).track()
        assertEquals(reported, analytics.logged.size to facebook.events.size)
        assertEquals(0.1f, unpaid.CPM)

        // An empty stored string counts as an empty log.
        fun storedImpressions() = PreferenceCache.getString(ImpressionLogManager.IMPRESSION_LOG_KEY).ifEmpty { "[]" }
            .let { JsonParser.parseString(it).asJsonArray.size() }
        // 604800 s is seven days. An install 604799 s old still stores the impression; one exactly
        // 604800 s old does not.
        for ((age, kept) in listOf(604799 to 1, 604800 to 0)) {
            val before = storedImpressions()
            // Starting early in a second keeps Clock.now() the same when the install time is
            // stored and when track reads it, so the age is exact.
            awaitFreshSecond()
            PreferenceCache.putInt(ImpressionLogManager.FIRST_START_TIMESTAMP_KEY, Clock.now().toInt() - age)
            AdEarningsTracker(AdEarning(), 1f).track()
            assertEquals("after $age s", before + kept, storedImpressions())
        }
        assertTrue(ImpressionLogManager.data.isEmpty())
    }
}
