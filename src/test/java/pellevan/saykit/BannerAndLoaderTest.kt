/*
 * Tests AdBannerManager and LoaderController. On the first initIfNeeded, AdBannerManager
 * initialises the AppLovin SDK and puts a MaxAdView inside a coloured FrameLayout at the bottom of
 * the Activity's content, then adds or removes that box as its visible flow changes.
 * LoaderController lays a ProgressBar over the content and reports a failure instead of throwing.
 * The xxhdpi qualifier sets the density to 3, so dp heights are checked as pixels.
 */
package pellevan.saykit

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.runtime.AdBannerManager
import pellevan.saykit.runtime.AdsSettings
import pellevan.saykit.runtime.CoroutineRunner
import pellevan.saykit.runtime.LoaderController
import pellevan.saykit.runtime.RemoteConfigStore
import pellevan.saykit.runtime.ServiceLocator
import pellevan.saykit.runtime.VersionTracker

@Config(qualifiers = "xxhdpi")
class BannerAndLoaderTest : SdkTestBase() {

    /** An Activity whose content view can't be found, so that showing the loader fails. */
    class NoContentActivity : Activity() {
        /**
         * Every lookup gives null, the android.R.id.content lookup among them.
         */
        override fun <T : View?> findViewById(id: Int): T? = null
    }

    private val content get() = activity.requireViewById<ViewGroup>(android.R.id.content)

    /**
     * The colour goes into the remote config before the manager is built, so that rendering reads
     * it. The call returns once the banner box has been added to the content.
     */
    private fun bannerManager(color: String): Pair<AdBannerManager, AppLovinSdk> {
        RemoteConfigStore.config = RemoteConfigStore.config.copy(ads_settings = AdsSettings(color))
        val manager = AdBannerManager(ServiceLocator)
        val sdk = AppLovinSdk(activity)
        CoroutineRunner.run { manager.initIfNeeded(MaxAdFormat.BANNER, sdk, "leader-1", "normal-1", "native-1", "web-1") }
        manager.visible.value = true
        eventually { content.childCount == 1 }
        return manager to sdk
    }

    @Test
    fun bannerShowsAtTheBottomOfTheContentWhileVisible() {
        start()
        ShadowLog.clear()
        val (manager, sdk) = bannerManager("#112233")
        val logs = ShadowLog.getLogsForTag("SayKit").map { it.msg }
        // Finds the first log line of each step. All must be found, in this order: SDK init,
        // format handling, then rendering.
        val order = listOf("[InitBannerSdk]", "[AdFormatHandler][handle] format=BANNER, adUnitId=normal-1, placement=banner", "[AdBannerManager][render]")
            .map { part -> logs.indexOfFirst { it.startsWith(part) } }
        assertEquals(order.sorted(), order)
        assertFalse(-1 in order)
        assertEquals(1, sdk.initializeCount)

        val box = content.getChildAt(0) as FrameLayout
        val ad = box.getChildAt(0) as MaxAdView
        assertEquals(listOf("web-1", "1"), listOf(ad.adUnitId, ad.loadCount.toString()))
        // 50 dp at a density of 3 gives 150 px.
        assertEquals(150, ad.layoutParams.height)
        assertEquals(150, box.layoutParams.height)
        assertEquals(android.view.Gravity.BOTTOM, (box.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(Color.parseColor("#112233"), (box.background as ColorDrawable).color)

        // Hiding removes the box from the content and the ad from the box. Showing again puts back
        // the same MaxAdView rather than a new one.
        manager.visible.value = false
        eventually { content.childCount == 0 }
        assertNull(box.parent)
        assertEquals(0, box.childCount)
        manager.visible.value = true
        eventually { content.childCount == 1 && box.getChildAt(0) === ad }

        // Later calls, with another sdk or none, only log.
        val other = AppLovinSdk(activity)
        CoroutineRunner.run { manager.initIfNeeded(MaxAdFormat.LEADER, other, null, null, null, null) }
        CoroutineRunner.run { AdBannerManager(ServiceLocator).initIfNeeded(MaxAdFormat.LEADER, null, null, null, null, null) }
        // A zero idle runs the main-looper tasks already posted, so any render those calls
        // scheduled would be visible.
        idleMain(java.time.Duration.ZERO)
        assertFalse(other.isInitialized())
        assertEquals(1, content.childCount)

        // A missing or bad colour gives white; tablets get 90 dp.
        manager.visible.value = false
        // The first manager is hidden beforehand, so bannerManager's wait for exactly one child
        // sees only the new box.
        bannerManager("not-a-colour")
        assertEquals(Color.WHITE, (content.getChildAt(0).background as ColorDrawable).color)
        // sw600dp counts as a tablet: 90 dp at density 3 gives 270 px.
        RuntimeEnvironment.setQualifiers("+sw600dp")
        assertEquals(270, VersionTracker.bannerHeight())
    }

    @Test
    fun loaderOverlayShowsAndHidesAndAFailureIsOnlyReported() {
        start()
        val loader = LoaderController(ServiceLocator)
        CoroutineRunner.run { loader.show() }
        eventually { content.childCount == 1 }
        assertTrue((content.getChildAt(0) as ViewGroup).getChildAt(0) is ProgressBar)
        CoroutineRunner.run { loader.hide() }
        eventually { content.childCount == 0 }

        // Counts what the Crashlytics stub recorded before the failing show.
        val recorded = FirebaseCrashlytics.getInstance().recorded.size
        ServiceLocator.activity = Robolectric.buildActivity(NoContentActivity::class.java).setup().get()
        // On an Activity without a content view, show completes normally instead of being
        // cancelled. It adds one Crashlytics record and an sk_debug event naming the method.
        val failed = CoroutineRunner.run { loader.show() }
        eventually { failed.isCompleted }
        assertFalse(failed.isCancelled)
        assertEquals(recorded + 1, FirebaseCrashlytics.getInstance().recorded.size)
        assertEquals("[LoaderController][show]", awaitEvent("sk_debug")["extra"].asString)
    }
}
