/*
 * Banner steps written as suspend function objects that take a coroutine scope, so CoroutineRunner
 * can launch them like any task. The steps initialize the ad SDK, load an ad format with the right
 * unit id, and render a banner view each time visibility changes. VersionTracker gives the banner
 * height in pixels for the current screen.
 */
package pellevan.saykit.runtime

import android.util.DisplayMetrics
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import kotlinx.coroutines.CoroutineScope

internal class InitBannerSdk(
    private val manager: AdBannerManager,
    private val sdk: AppLovinSdk,
    private val maxNativeAdId: String?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        manager.logger.log("[InitBannerSdk] maxNativeAdId=$maxNativeAdId")
        // AppLovin is initialized at most once here; a repeat run after init only writes the log
        // line.
        if (!sdk.isInitialized()) sdk.initializeSdk()
    }
}

internal class LoadAdFormat(
    private val manager: AdBannerManager,
    private val format: MaxAdFormat,
    private val amazonLeaderAdId: String?,
    private val amazonNormalAdId: String?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // LEADER uses the leader id and every other format the normal id; a missing id is passed
        // on as an empty string.
        val adUnitId = if (format == MaxAdFormat.LEADER) amazonLeaderAdId else amazonNormalAdId
        manager.loadAdFormat(format, adUnitId.orEmpty(), "banner")
    }
}

/**
 * Loads the banner view, then shows it on the activity while the manager is visible.
 */
internal class RenderBanner(
    private val format: MaxAdFormat,
    private val sdk: AppLovinSdk,
    private val maxWebAdId: String?,
    private val host: AdBannerManager,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val view = MaxAdView(maxWebAdId.orEmpty(), format, sdk, host.context)
        view.loadAd()
        // Every visibility value re-renders the same loaded view, with the activity when shown and
        // with null when hidden; the task does not finish until the flow completes.
        host.visible.collect { shown ->
            host.render(format, view, if (shown) host.host.activity else null)
        }
    }
}

internal class AdFormatHandler(config: SdkConfig) {
    /**
     * Only writes the format label, unit id and placement to the log.
     */
    suspend fun handle(format: MaxAdFormat, adUnitId: String, placement: String) {
        SayKitLogger.get().log("[AdFormatHandler][handle] format=${format.label}, adUnitId=$adUnitId, placement=$placement")
    }
}

internal object VersionTracker {
    /**
     * 50 dp on a phone, 90 dp on a tablet, in pixels.
     */
    fun bannerHeight(): Int {
        val dp = if (ServiceLocator.context.resources.configuration.smallestScreenWidthDp >= 600) 90 else 50
        // Multiplies before the integer division so little is lost: 50 dp at 480 dpi gives 50 *
        // 480 / 160 = 150 px.
        return dp * ServiceLocator.systemInfo.value.calculateScreen().dpi / DisplayMetrics.DENSITY_DEFAULT
    }
}
