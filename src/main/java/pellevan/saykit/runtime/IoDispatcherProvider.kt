/*
 * Supplies Dispatchers.IO on every call, so callers can receive the dispatcher as a function.
 */
package pellevan.saykit.runtime

import kotlinx.coroutines.Dispatchers

internal object IoDispatcherProvider : () -> kotlinx.coroutines.CoroutineDispatcher {

    override fun invoke(): kotlinx.coroutines.CoroutineDispatcher {
        return Dispatchers.IO
    }
}
