/*
 * Starts the SDK from the host app: init stores the activity and the app key that the runtime
 * reads, and only then launches startup on the app scope, so startup sees both.
 */
package pellevan.saykit

import android.app.Activity
import kotlinx.coroutines.launch
import pellevan.saykit.runtime.SdkConfig
import pellevan.saykit.runtime.SdkState
import pellevan.saykit.runtime.ServiceLocator
import pellevan.saykit.runtime.startupCoroutine

/**
 * The host app's entry point: call init from the first Activity's onCreate.
 */
object SayKit {
    fun init(activity: Activity, appKey: String) {
        ServiceLocator.activity = activity
        SdkState.settings = SdkConfig(appKey)
        ServiceLocator.appScope.launch { startupCoroutine() }
    }
}
