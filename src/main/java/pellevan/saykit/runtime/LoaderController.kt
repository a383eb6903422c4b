/*
 * Runs the delegate's showLoader and hideLoader on the main dispatcher from any coroutine. Any
 * failure is reported to the logger, an analytics debug event and Crashlytics instead of being
 * rethrown.
 */
package pellevan.saykit.runtime

import kotlinx.coroutines.withContext

/**
 * dispatchers(), logger() and the other LoaderDelegate members are forwarded to the given
 * DependencyContainer.
 */
internal class LoaderController(delegate: DependencyContainer) : LoaderDelegate by delegate {
    suspend fun show() {
        try {
            withContext(dispatchers().main()) { showLoader() }
        } catch (e: Throwable) {
            logger().log("[LoaderController][show]", e)
            analyticsSender().trackDebug("sk_debug", "[LoaderController][show]", e.message)
            crashReporter().crashlytics.recordException(e)
        }
    }

    suspend fun hide() {
        try {
            withContext(dispatchers().main()) { hideLoader() }
        } catch (e: Throwable) {
            logger().log("[LoaderController][hide]", e)
            analyticsSender().trackDebug("sk_debug", "[LoaderController][hide]", e.message)
            crashReporter().crashlytics.recordException(e)
        }
    }
}
