/*
 * Coroutine task that waits five seconds, then tracks the named event with default params, passing
 * both extras through getOrEmpty.
 */
package pellevan.saykit.runtime

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import pellevan.shared.util.getOrEmpty

internal class DelayedEventTrack(
    private val eventName: String,
    private val extra: String?,
    private val extra2: String?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // delay is cancellable, so if the running coroutine is cancelled during the wait, no event
        // is sent.
        delay(5.seconds)
        AnalyticsEvents.trackEventWithDefaults(eventName, extra = extra.getOrEmpty(), extra2 = extra2.getOrEmpty())
    }
}
