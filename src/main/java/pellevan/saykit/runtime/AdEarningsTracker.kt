/*
 * Records one ad impression's revenue. A positive revenue is stored as the impression's CPM and
 * reported through two CrashReporter events. Zero or negative revenue skips both. Any exception is
 * only logged.
 */
package pellevan.saykit.runtime

import android.os.Bundle
import kotlin.math.truncate

internal class AdEarningsTracker(private val ad: AdEarning, private val revenue: Float) {

    suspend fun track() {
        try {
            if (revenue > 0) {
                ad.CPM = revenue
                val params = Bundle()
                params.putFloat("value", revenue)
                params.putString("currency", "USD")
                CrashReporter.trackEvent("ads_earnings", params)

                val paramsFb = Bundle()
                paramsFb.putString("extra", "ads_earnings")
                paramsFb.putFloat("ads_earnings", revenue)
                CrashReporter.trackFacebookEvent("Donate", revenue, paramsFb)
            }

            // impressions are stored only during the first week after install
            val days = truncate((Clock.now().toInt() - ImpressionLogManager.firstStartTimestamp).toFloat() / 3600 / 24).toInt()
            // Whole days since first start, truncated. For example, a 600,000 second gap is 6.94
            // days, giving 6, so the impression is saved. A 604,800 second gap gives 7 and is
            // skipped.
            if (days < 7) {
                ImpressionLogManager.data.add(ad)
                ImpressionLogManager.save()
                ImpressionLogManager.flush()
            }
        } catch (e: Throwable) {
            SayKitLogger.get().log(e.message.orEmpty())
        }
    }
}
