/*
 * Measures the time since construction with the monotonic elapsedRealtime clock, so changes to the
 * wall clock do not shift it.
 */
package pellevan.shared.common

import android.os.SystemClock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import pellevan.saykit.runtime.SdkConfig

/**
 * The time passed since it was made.
 */
internal class TimeDiffer(config: SdkConfig) {
    private val start = SystemClock.elapsedRealtime()

    fun getValue(): Duration = (SystemClock.elapsedRealtime() - start).milliseconds
}
