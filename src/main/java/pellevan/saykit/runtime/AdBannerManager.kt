/*
 * Keeps one banner container and places a banner view into it at the bottom of an activity's
 * content view, or detaches the container when no activity is given. initIfNeeded runs its setup
 * at most once per instance, and only once an SDK is passed, handing three tasks to
 * CoroutineRunner: SDK init, format load and render. The container is created lazily on the first
 * show and then reused. render always detaches both the container and the view from any former
 * parent before adding them again. The visible and events flows are exposed for other code to read
 * and emit into.
 */
package pellevan.saykit.runtime

import android.app.Activity
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout

import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

internal class AdBannerManager(val host: SayKitDependencies) : BaseDependencies by host {

    val visible = MutableStateFlow(false)
    val events = MutableSharedFlow<Any>()

    private var container: FrameLayout? = null
    /**
     * Set before the tasks are started, so any later call returns early whatever the tasks do.
     */
    private var initialized = false

    suspend fun initIfNeeded(
        adFormat: MaxAdFormat,
        sdk: AppLovinSdk?,
        amazonLeaderAdId: String?,
        amazonNormalAdId: String?,
        maxNativeAdId: String?,
        maxWebAdId: String?,
    ) {
        logger.log("[AdBannerManager][initIfNeeded] amazonLeaderAdId=$amazonLeaderAdId, amazonNormalAdId=$amazonNormalAdId, maxNativeAdId=$maxNativeAdId, maxWebAdId=$maxWebAdId")
        // A null SDK returns without setting the flag, so a later call that has an SDK can still
        // run the setup.
        if (sdk == null || initialized) return
        initialized = true

        CoroutineRunner.run(InitBannerSdk(this, sdk, maxNativeAdId))
        CoroutineRunner.run(LoadAdFormat(this, adFormat, amazonLeaderAdId, amazonNormalAdId))
        CoroutineRunner.run(RenderBanner(adFormat, sdk, maxWebAdId, host = this))
    }

    fun render(format: MaxAdFormat, view: View, activity: Activity?) {
        if (activity == null) {
            logger.log("[AdBannerManager][render][hide]")
            container?.let { box ->
                (box.parent as ViewGroup?)?.removeView(box)
                box.removeAllViews()
            }
        } else {
            logger.log("[AdBannerManager][render][show]")

            // Android's addView throws if the child already has a parent, so the reused container
            // and the view are both detached first.
            val box = container ?: createBannerLayout().also { container = it }
            (box.parent as ViewGroup?)?.removeView(box)
            box.removeAllViews()
            (view.parent as ViewGroup?)?.removeView(view)

            // Converts the format's height to pixels by scaling it by dpi / 160 with integer
            // division; for example, 50 at 480 dpi gives 50 * 480 / 160 = 150 px.
            val size = format.size.height * ServiceLocator.systemInfo.value.calculateScreen().dpi / DisplayMetrics.DENSITY_DEFAULT

            box.addView(
                view,
                FrameLayout.LayoutParams(MATCH_PARENT, size, Gravity.CENTER)
            )
            // The container takes its height from VersionTracker.bannerHeight(), which can differ
            // from the view's height; the view is centered inside it.
            activity.findViewById<ViewGroup>(android.R.id.content).addView(
                box,
                FrameLayout.LayoutParams(MATCH_PARENT, VersionTracker.bannerHeight(), Gravity.BOTTOM)
            )
        }
    }

    private fun createBannerLayout(): FrameLayout {
        return FrameLayout(context).apply {
            // A missing or unparsable color string in remote config falls back to white instead of
            // failing the layout.
            val color = try {
                Color.parseColor(remoteConfig.config.ads_settings.banner_bg_color)
            } catch (e: Throwable) {
                Color.WHITE
            }
            setBackgroundColor(color)
            // Giving the background a click listener makes it clickable, so taps on the bare
            // background are consumed and do not reach views underneath.
            setOnClickListener(::onBannerClick)
        }
    }

    private fun onBannerClick(view: View) {
        // Clicks on the banner background are ignored
    }
}
