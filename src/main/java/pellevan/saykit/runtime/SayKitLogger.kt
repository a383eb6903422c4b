/*
 * Logging and analytics outlets: SayKitLogger writes debug and error lines to logcat under one
 * tag, AnalyticsSender sends a debug report as a tracked event, and CrashReporter reaches
 * Crashlytics, Firebase Analytics and Facebook app events through the current context.
 */
package pellevan.saykit.runtime

import android.os.Bundle
import android.util.Log
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.math.BigDecimal
import java.util.Currency
import pellevan.shared.util.getOrEmpty

internal object SayKitLogger {
    private const val TAG = "SayKit"

    /**
     * Returns the object itself, so SayKitLogger.get().log(...) and SayKitLogger.log(...) do the
     * same thing.
     */
    fun get() = this

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun log(message: String, e: Throwable) {
        Log.e(TAG, message, e)
    }
}

internal object AnalyticsSender {
    fun trackDebug(event: String, info: String, extra: String? = null) =
        AnalyticsEvents.trackEvent(event, extra = info, extra2 = extra.getOrEmpty())
}

/**
 * Crash reports, Firebase analytics and Facebook app events.
 */
internal object CrashReporter {
    val crashlytics: FirebaseCrashlytics get() = FirebaseCrashlytics.getInstance()
    val analytics: FirebaseAnalytics get() = FirebaseAnalytics.getInstance(ServiceLocator.context)

    fun trackEvent(name: String, bundle: Bundle) = analytics.logEvent(name, bundle)

    /**
     * A getter, so every use builds a new logger for the current context.
     */
    private val facebook: AppEventsLogger get() = AppEventsLogger.newLogger(ServiceLocator.context)

    fun trackFacebookEvent(name: String, value: Float, bundle: Bundle) = facebook.logEvent(name, value.toDouble(), bundle)

    fun logPurchase(price: Float, currency: String) =
        facebook.logPurchase(BigDecimal(price.toString()), Currency.getInstance(currency))
}
