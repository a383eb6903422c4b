/*
 * Host Activity for the tests: onCreate initialises the SDK with the app key that request paths
 * carry, then tracks example_started, which StartupTest finds in the first batch.
 */
package pellevan.saykit.example

import android.app.Activity
import android.os.Bundle
import pellevan.saykit.SayKit
import pellevan.saykit.runtime.AnalyticsEvents

/**
 * The host app's part: start the SDK in the first Activity and track the game's own events.
 */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SayKit.init(this, "example-app-key")
        AnalyticsEvents.trackEvent("example_started", param1 = 1)
    }
}
