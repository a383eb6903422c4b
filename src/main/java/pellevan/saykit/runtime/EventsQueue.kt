/*
 * Batches event JSON bodies and sends them as one JSON array to the URL last set. enqueue
 * schedules a single flush a few seconds later on the app scope, and flush hands a snapshot to an
 * IO coroutine; QueuedEventsSender only wraps the queue.
 */
package pellevan.saykit.runtime

import by.pellevan.EventCategory
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class QueuedEventsSender(val queue: EventsQueue)

/**
 * Holds the events until the next send, a few seconds after the first one queued; events the
 * server did not take go back to the front of the queue.
 */
internal class EventsQueue(val dependencies: SayKitDependencies) {
    private val pending = mutableListOf<String>()
    private var url = ""
    /**
     * True from the moment enqueue schedules a flush until that flush runs, so a burst of events
     * makes one delayed send.
     */
    private var sendScheduled = false

    @Synchronized
    fun setUrl(url: String) {
        this.url = url
    }

    @Synchronized
    fun enqueue(body: String, category: EventCategory, loggable: Boolean) {
        if (loggable) dependencies.logger.log("[EventsQueue] SayKit event queued, category=$category")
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
        if (pending.isEmpty()) return
        val batch = pending.toList()
        // Batch and URL are copied under the lock, so the send below works on a snapshot while new
        // events keep queueing.
        val target = url
        pending.clear()
        dependencies.appScope.launch(dependencies.dispatcherProvider.io()) {
            // One attempt only; bodies A and B are sent as [A,B].
            val (_, error) = NetworkState.request(target, 1, batch.joinToString(",", "[", "]"))
            if (error.isNotEmpty()) {
                dependencies.logger.log("[EventsQueue] send failed: $error")
                // Index 0 keeps the failed batch ahead of newer events; no new flush is scheduled
                // here, so it goes out with the send that the next enqueue schedules.
                synchronized(this@EventsQueue) { pending.addAll(0, batch) }
            }
        }
    }

    private companion object {
        val sendDelay = 3.seconds
    }
}
