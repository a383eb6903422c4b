package pellevan.saykit.runtime

import by.pellevan.EventCategory
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal interface EventsSender

internal class QueuedEventsSender(val queue: EventsQueue) : EventsSender

/**
 * Holds the events until the next send, a few seconds after the first one queued; events the
 * server did not take stay for the send after.
 */
internal class EventsQueue(val dependencies: SayKitDependencies) {
    private val pending = mutableListOf<String>()
    private var url = ""
    private var sendScheduled = false

    @Synchronized
    fun setUrl(url: String) {
        this.url = url
    }

    @Synchronized
    fun enqueue(body: String, category: EventCategory, loggable: Boolean) {
        if (loggable) dependencies.logger.log("[EventsQueue] enqueue category=$category, event=$body")
        pending.add(body)
        if (!sendScheduled) {
            sendScheduled = true
            dependencies.appScope.launch {
                delay(sendDelay)
                flush()
            }
        }
    }

    @Synchronized
    fun flush() {
        sendScheduled = false
        val batch = pending.toList()
        if (batch.isEmpty()) return
        val target = url
        dependencies.appScope.launch(dependencies.dispatcherProvider.io()) {
            val (_, error) = NetworkState.request(target, 1, batch.joinToString(",", "[", "]"))
            if (error.isNotEmpty()) {
                dependencies.logger.log("[EventsQueue] send failed: $error")
                return@launch
            }
            synchronized(this@EventsQueue) { pending.subList(0, batch.size).clear() }
        }
    }

    private companion object {
        val sendDelay = 3.seconds
    }
}
