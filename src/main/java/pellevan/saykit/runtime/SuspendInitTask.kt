/*
 * Coroutine task that calls AttributionManager.pollAdjustId when run, without using its scope.
 */
package pellevan.saykit.runtime

import kotlinx.coroutines.CoroutineScope

internal class SuspendInitTask : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        AttributionManager.pollAdjustId()
    }
}
