/*
 * Process-wide SDK state: the settings set by SayKit.init, the current remote config, ad-readiness
 * flags, a first-start check and an unlock flag kept in preferences.
 */
package pellevan.saykit.runtime

internal data class SdkConfig(val appKey: String, val overrideAnalyticSegment: Int = -1)

internal object SdkState {
    lateinit var settings: SdkConfig

    fun config(): RemoteConfig = RemoteConfigStore.config

    /**
     * Both checks ignore the ad id and the placement and read only the global flags.
     */
    fun isRewardedAvailable(adId: String?): Boolean = InterstitialAdManager.isRewardedLoaded()

    fun isInterstitialAvailable(adId: String?, placement: Int): Boolean = InterstitialAdManager.isInterstitialLoaded()
}

/**
 * The ad-loading part of the SDK sets these flags when an ad has loaded.
 */
internal object InterstitialAdManager {
    @Volatile var interstitialLoaded = false
    @Volatile var rewardedLoaded = false

    fun isInterstitialLoaded() = interstitialLoaded

    fun isRewardedLoaded() = rewardedLoaded
}

/**
 * False on the install's first start, true on every later one.
 */
internal class FirstStartTracker {
    /**
     * Read once at construction, before init writes 1, so this instance reports the state from
     * before it was made; any later instance reports true.
     */
    private val tracked = PreferenceCache.getInt(FIRST_START_TRACKED_KEY) == 1

    init {
        PreferenceCache.putInt(FIRST_START_TRACKED_KEY, 1)
    }

    fun isTracked() = tracked

    companion object {
        const val FIRST_START_TRACKED_KEY = "SAYKIT_FIRST_START_TRACKED"
    }
}

internal object LoaderState {
    const val UNLOCKED_KEY = "SAYKIT_SMART_USER_UNLOCKED"

    /**
     * Writes 1; nothing here ever clears it.
     */
    fun unlock() = PreferenceCache.putInt(UNLOCKED_KEY, 1)
}
