/*
 * One object serves as every dependency interface the runtime asks for: the typealiases give it
 * other names, and the interfaces supply default logger, config, language and analytics objects.
 * It holds the activity, which also serves as the context, and a main-thread app scope whose
 * SupervisorJob keeps one failing child from cancelling the others. Most services are lazy, so
 * their order of first use is their order of creation; eventsSender is built when the object
 * itself initializes. It also draws and removes a dimmed loading overlay.
 */
package pellevan.saykit.runtime

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import pellevan.saykit.SayKitLanguage

internal typealias SdkContext = ServiceLocator
internal typealias DependencyContainer = ServiceLocator
internal typealias SayKitDependencies = ServiceLocator

internal interface BaseDependencies {
    val logger: SayKitLogger get() = SayKitLogger
    val context: Context
    val remoteConfig: RemoteConfigStore get() = RemoteConfigStore
}

internal interface LoaderDelegate {
    fun dispatchers(): DispatcherProvider
    fun logger(): SayKitLogger = SayKitLogger
    fun analyticsSender(): AnalyticsSender = AnalyticsSender
    fun crashReporter(): CrashReporter = CrashReporter
    fun showLoader()
    fun hideLoader()
}

internal interface LocalizationDependencies {
    val languageSource: DeviceLanguage get() = DeviceLanguage
}

internal interface LocalizationSource

internal object DeviceLanguage {
    val language: SayKitLanguage
        get() = SayKitLanguage.entries.firstOrNull { Locale(it.code).language == Locale.getDefault().language }
            ?: SayKitLanguage.English
}

internal class DispatcherProvider {
    val backgroundDispatcher = lazy(IoDispatcherProvider)

    fun main(): CoroutineDispatcher = Dispatchers.Main

    fun io(): CoroutineDispatcher = backgroundDispatcher.value
}

/**
 * Holds every service of the SDK; the activity is set by SayKit.init before anything else runs.
 */
internal object ServiceLocator : BaseDependencies, LoaderDelegate, LocalizationDependencies {
    lateinit var activity: Activity
    /**
     * Reading context before SayKit.init sets the lateinit activity throws.
     */
    override val context: Context get() = activity
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Made on first use from the activity context and kept for the whole process.
     */
    val sharedPreferences: SharedPreferences by lazy { context.getSharedPreferences("saykit", Context.MODE_PRIVATE) }

    /**
     * Reads SdkState.settings once, on first use; a later replacement of settings is not seen
     * through sdkConfig.
     */
    val sdkConfigLazy = lazy { SdkState.settings }
    val sdkConfig by sdkConfigLazy
    val dispatcherProviderLazy = lazy { DispatcherProvider() }
    val dispatcherProvider by dispatcherProviderLazy
    val startupTask = StartupTask

    val advertisingInfo = lazy(AdvertisingInfoFactory)
    val currentIdentity = lazy { Identity() }
    val appInfo = lazy { AppInfo(AppVersion(context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty())) }
    val versionProviderLazy = lazyOf(VersionProvider)
    val sessionLabel = lazy { SessionLabel() }
    val currentDateTime = lazy { CurrentDateTime() }
    val currentPlaytime = lazy(TimeDifferProvider)
    val eventClassifier = lazyOf(SayKitEventNames)
    val eventSequence = lazy { EventSequence() }
    val eventsQueue = lazy { EventsQueue(ServiceLocator) }
    /**
     * Built at object initialization, so it forces the eventsQueue lazy at once.
     */
    val eventsSender = QueuedEventsSender(eventsQueue.value)
    val eventTracker = AnalyticsEvents
    val systemInfo = lazyOf(SystemInfo)

    val exceptionLogger = SayKitLogger
    val analyticsTrackerLazy = lazyOf(AnalyticsSender)
    val settingsProviderLazy = lazyOf(SdkState)
    val remoteConfigManagerLazy = lazyOf(RemoteConfigStore)
    val firstStartTrackerLazy = lazy { FirstStartTracker() }
    val gdprClickHandler = GdprClickHandler()

    fun getFlags(): AdFormatHandler = AdFormatHandlerFactory()

    override fun dispatchers(): DispatcherProvider = dispatcherProvider

    private var loaderView: View? = null

    override fun showLoader() {
        // A second call while the overlay is shown does nothing.
        if (loaderView != null) return
        val overlay = FrameLayout(activity).apply {
            // Half-transparent black with alpha 0x80 behind a centred spinner; clickable, so
            // touches do not reach the views underneath.
            setBackgroundColor(0x80000000.toInt())
            isClickable = true
            addView(ProgressBar(activity), FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }
        // Added full size to the activity's content frame, above the app's own views.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        loaderView = overlay
    }

    override fun hideLoader() {
        // Detaches the overlay from whatever parent it has; with no overlay shown this does
        // nothing.
        loaderView?.let { (it.parent as ViewGroup?)?.removeView(it) }
        loaderView = null
    }
}
