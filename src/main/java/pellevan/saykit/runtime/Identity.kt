/*
 * Device and app identity for events: a device id made once and kept in preferences, OS and model
 * names, the advertising id, app version name, SDK version number and screen density.
 */
package pellevan.saykit.runtime

import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID

internal class Identity {
    /**
     * Reads the stored id; only when it is empty is a random UUID made and stored, so the id stays
     * the same across restarts.
     */
    val deviceId: String = PreferenceCache.getString(DEVICE_ID_KEY).ifEmpty {
        UUID.randomUUID().toString().also { PreferenceCache.putString(DEVICE_ID_KEY, it) }
    }
    val deviceOs = "Android " + Build.VERSION.RELEASE
    val deviceName: String = Build.MODEL
    var playerId: String? = null

    private companion object {
        const val DEVICE_ID_KEY = "SAYKIT_DEVICE_ID"
    }
}

internal class AdvertisingInfo(config: SdkConfig) {
    /**
     * A null advertising id becomes an empty string.
     */
    val idfa: String = AdvertisingIdClient.getAdvertisingIdInfo(ServiceLocator.context).id.orEmpty()
}

internal class AppVersion(val name: String)

internal class AppInfo(val version: AppVersion)

internal object VersionProvider {
    const val sdkVersion = 2023121900
}

internal class Screen(val dpi: Int)

internal object SystemInfo {
    fun calculateScreen() = Screen(ServiceLocator.context.resources.displayMetrics.densityDpi)
}
