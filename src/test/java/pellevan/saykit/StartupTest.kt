/*
 * Starts the SDK once and checks that the remote config is fetched once and applied, that Adjust
 * is started, and that events reach /events/ followed by the app key as one JSON array.
 */
package pellevan.saykit

import com.adjust.sdk.Adjust
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.runtime.RemoteConfigStore

class StartupTest : SdkTestBase() {

    @Test
    fun exampleActivityStartsTheSdkAndItsEventsReachTheServerAsOneArray() {
        ShadowLog.stream = System.out // shows the SDK's log as it starts
        start("""{"config_version": 7, "runtime": {"segment": 2}}""")

        // Exactly one config request, made with the app key ExampleActivity passes.
        assertEquals(listOf("/config/example-app-key"), requests("/config/").map { it.path })
        assertEquals(7, RemoteConfigStore.config.config_version)
        assertEquals("<placeholder>", Adjust.startedWith!!.appToken)

        val attribution = awaitEvent("attribution")
        assertEquals("adjust", attribution["extra"].asString)
        // The first batch already holds both the host's example_started event and the attribution
        // event.
        val batch = requests("/events/example-app-key").first()
        assertTrue(batch.body.startsWith("[") && batch.body.contains("\"event\":\"example_started\""))
        assertTrue(batch.body.contains("\"event\":\"attribution\""))
    }
}
