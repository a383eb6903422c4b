/*
 * Persists values through PreferenceCache: the first start time in Unix seconds, and ad earnings
 * gathered in data that save appends to a JSON list stored under one key.
 */
package pellevan.saykit.runtime

internal class AdEarning(var CPM: Float = 0f)

/**
 * Keeps the install's first start time and the log of ad impressions.
 */
internal object ImpressionLogManager {
    const val FIRST_START_TIMESTAMP_KEY = "SAYKIT_FIRST_START_TIMESTAMP"
    const val IMPRESSION_LOG_KEY = "SAYKIT_IMPRESSION_LOG"

    val firstStartTimestamp: Int
        get() = PreferenceCache.getInt(FIRST_START_TIMESTAMP_KEY).takeIf { it > 0 }
            ?: Clock.now().toInt().also { PreferenceCache.putInt(FIRST_START_TIMESTAMP_KEY, it) }

    val data: MutableList<AdEarning> = mutableListOf()

    fun save() {
        // save does not clear data; calling it twice without flush appends the same entries twice.
        val stored = PreferenceCache.getString(IMPRESSION_LOG_KEY).ifEmpty { "[]" }.fromJson<List<AdEarning>>()
        PreferenceCache.putString(IMPRESSION_LOG_KEY, JsonSerializer.gson().toJson(stored + data))
    }

    fun flush() = data.clear()
}
