/*
 * Time and session helpers for events: Unix time in whole seconds, a random session id per
 * SessionLabel, the current UTC time as text, per-name event counters kept in preferences, and the
 * names and prefixes of the SDK's own events.
 */
package pellevan.saykit.runtime

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

internal object Clock {
    fun now(): Long = System.currentTimeMillis() / 1000
}

/**
 * One session id per process.
 */
internal class SessionLabel {
    private val label = UUID.randomUUID().toString()

    fun getLabel(): String = label
}

internal class CurrentDateTime {
    val value: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
}

/**
 * Counts the events sent under each name, across restarts.
 */
internal class EventSequence {
    /**
     * Synchronized so two threads cannot read the same count and both return it.
     */
    @Synchronized
    fun next(eventName: String): Int {
        // One key per event name; the first call for a name reads 0, stores 1 and returns 1.
        val key = "SAYKIT_EVENT_SEQUENCE_$eventName"
        val value = PreferenceCache.getInt(key) + 1
        PreferenceCache.putInt(key, value)
        return value
    }
}

/**
 * The SDK's own events, which the events queue logs.
 */
internal object SayKitEventNames {
    val saykitOldEventNames = setOf(
        "attribution", "attribution_error", "adjust_id", "chunk_completed", "chunk_failed",
        "rewarded_offer", "interstitial_offer", "install_referrer", "install_referrer_error",
        "gdpr_privacy_click",
    )
    val saykitEventPrefixes = listOf("sk_", "iap_sdk_")
}
