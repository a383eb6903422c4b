/*
 * Suspends while it starts the startup task held by the service locator.
 */
package pellevan.saykit.runtime

internal suspend fun startupCoroutine() {
    ServiceLocator.startupTask.start()
}
