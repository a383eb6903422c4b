/*
 * Keeps an in-memory copy of the shared preferences, loaded once, for synchronized reads and
 * writes. Each write updates the cache at once and queues the disk write. Missing keys read as 0
 * or "".
 */
package pellevan.saykit.runtime

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object PreferenceCache {
    /**
     * A parallelism of one runs the queued preference writes one at a time, in the order they were
     * launched.
     */
    private val writeDispatcher: CoroutineDispatcher =
        ServiceLocator.dispatcherProvider.backgroundDispatcher.value.limitedParallelism(1)
    /**
     * The snapshot of every stored entry is taken once, when the object is first used.
     */
    private val cache: MutableMap<String, Any?> = ServiceLocator.sharedPreferences.all.toMutableMap()

    @Synchronized
    fun getInt(key: String): Int = cache[key] as Int? ?: 0

    @Synchronized
    fun putInt(key: String, value: Int) {
        cache[key] = value
        ServiceLocator.appScope.launch(writeDispatcher) {
            ServiceLocator.sharedPreferences.edit().putInt(key, value).apply()
        }
    }

    @Synchronized
    fun putString(key: String, value: String) {
        cache[key] = value
        ServiceLocator.appScope.launch(writeDispatcher) {
            ServiceLocator.sharedPreferences.edit().putString(key, value).apply()
        }
    }

    @Synchronized
    fun getString(key: String): String = cache[key] as String? ?: ""
}
