/*
 * Shared base for the SDK tests. start installs a dispatcher on the mock server and sends every
 * request of NetworkState.client to it, then launches ExampleActivity and waits until the SDK has
 * started Adjust. Every request received is kept in sent, which requests, events, awaitEvent and
 * eventsNamed read. Robolectric's main looper only runs when told to, so eventually and idleMain
 * drive the SDK's main-thread work while a test waits.
 */
package pellevan.saykit

import android.os.Looper
import com.adjust.sdk.Adjust
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.example.ExampleActivity
import pellevan.saykit.runtime.NetworkState
import pellevan.saykit.runtime.ServiceLocator

/**
 * Starts the SDK through the example Activity with every request of NetworkState sent to a local
 * MockWebServer, whose replies a test sets by path prefix (the last reply of a list repeats).
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    /**
     * at is the wall-clock time of receipt in ms, which tests use to measure retry delays.
     */
    class Sent(val path: String, val body: String, val at: Long = System.currentTimeMillis())

    val server = MockWebServer()
    val sent = CopyOnWriteArrayList<Sent>()
    /**
     * Read on the server's thread under synchronized(replies), while tests write it directly.
     */
    val replies = mutableMapOf<String, MutableList<String>>()
    lateinit var activity: ExampleActivity

    fun start(remoteConfig: String = "{}"): ExampleActivity {
        // Every start serves this text as the remote config at /config/.
        replies["/config/"] = mutableListOf(remoteConfig)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                sent.add(Sent(path, request.body.readUtf8()))
                // The first key in insertion order that prefixes the path wins. A path with no
                // match gets an empty MockResponse with status 200.
                val list = synchronized(replies) { replies.entries.firstOrNull { path.startsWith(it.key) }?.value }
                    ?: return MockResponse()
                val reply = synchronized(list) { if (list.size > 1) list.removeAt(0) else list[0] }
                // For "HTTP 500 verify down", substring(5, 8) is 500 and substring(9) is "verify
                // down"; any other text is a 200 body.
                val (code, body) = if (reply.startsWith("HTTP ")) reply.substring(5, 8).toInt() to reply.substring(9) else 200 to reply
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        server.start()
        // Only the scheme, host and port are swapped, so the path and query the SDK built reach
        // the server unchanged.
        NetworkState.client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        // Robolectric drops the main looper's messages between tests, a scheduled send among them.
        ServiceLocator.eventsQueue.value.flush()
        // Cleared so that the wait below ends only once this start's Activity has started Adjust.
        Adjust.startedWith = null
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        eventually { Adjust.startedWith != null }
        return activity
    }

    @After
    fun stopServer() = server.shutdown()

    /** Runs the main looper and waits for IO until the check holds, for at most 15 s. */
    fun eventually(advance: Duration = Duration.ZERO, check: () -> Boolean) {
        // check() calls the parameter; check(condition) { ... } takes no arguments, so it resolves
        // to Kotlin's check, which throws IllegalStateException once 15 s have passed. Each round
        // idles the looper by advance and then sleeps 10 ms so IO threads can progress.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idleMain(advance)
            if (check()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun idleMain(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Waits until early in a wall-clock second, so that a test's Clock seconds are exact. */
    fun awaitFreshSecond() {
        // Waits until the wall clock is within the first 100 ms of a second.
        while (System.currentTimeMillis() % 1000 > 100) Thread.sleep(5)
    }

    fun requests(prefix: String) = sent.filter { it.path.startsWith(prefix) }

    /** Every event that reached the events endpoint so far, in order. */
    fun events(): List<JsonObject> = requests("/events/").flatMap { request ->
        JsonParser.parseString(request.body).asJsonArray.map { it.asJsonObject }
    }

    /** Lets queued sends run until an event of that name has reached the server. */
    fun awaitEvent(name: String): JsonObject {
        var found: JsonObject? = null
        // Each round moves the main looper 1 s ahead so delayed sends come due; the last event
        // with that name is returned.
        eventually(Duration.ofSeconds(1)) {
            found = events().lastOrNull { it["event"].asString == name }
            found != null
        }
        return found!!
    }

    fun eventsNamed(name: String) = events().filter { it["event"].asString == name }
}
