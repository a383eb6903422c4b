/*
 * Logs the click source, then opens the remote config's privacy_url with an ACTION_VIEW intent
 * started from the current activity.
 */
package pellevan.saykit.runtime

import android.content.Intent
import android.net.Uri

internal class GdprClickHandler {
    fun onClick(source: String) {
        SayKitLogger.get().log("[GdprClickHandler][onClick] source=$source")
        ServiceLocator.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfigStore.config.privacy_url)))
    }
}
