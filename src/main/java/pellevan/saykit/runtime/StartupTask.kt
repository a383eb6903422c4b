/*
 * Runs startup in order: store the first start time, download the remote config, run attribution,
 * launch an init task, then check the install referrer. CoroutineRunner launches any task that
 * takes a scope on the app scope.
 */
package pellevan.saykit.runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal object StartupTask {
    suspend fun start() {
        // Reading it stores the install time on the first start.
        ImpressionLogManager.firstStartTimestamp
        RemoteConfigStore.downloadConfig()
        AttributionManager.runAttribution()
        CoroutineRunner.run(SuspendInitTask())
        InstallReferrerManager(ServiceLocator).start()
    }
}

internal object CoroutineRunner {
    fun run(task: suspend (CoroutineScope) -> Unit): Job = ServiceLocator.appScope.launch { task(this) }
}
