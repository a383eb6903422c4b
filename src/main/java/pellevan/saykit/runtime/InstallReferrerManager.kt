/*
 * Reads the Play Store install referrer at most until it is marked done. start connects an
 * InstallReferrerClient, turns its answer or any failure into a success or error result, closes
 * the connection, and then passes the result to an InstallReferrerHandler that was given the
 * callback setting the done flag.
 */
package pellevan.saykit.runtime

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

internal sealed class InstallReferrerResult

internal class InstallReferrerError(val error: String) : InstallReferrerResult()

internal class InstallReferrerSuccess(
    val referrer: String?,
    val referrerClickTimestamp: Long,
    val installBeginTimestamp: Long,
    val isInstant: Boolean,
) : InstallReferrerResult()

/**
 * Asks the Play Store for the install referrer until one answer has been tracked on this install.
 */
internal class InstallReferrerManager(val dependencies: SdkContext) {

    fun start() {
        // Only the value 1 stops the request; any other value, including unset, lets it run again.
        if (PreferenceCache.getInt(DONE_KEY) == 1) return
        // The lambda the handler receives writes 1 to the done flag.
        val handler = InstallReferrerHandler(this) { PreferenceCache.putInt(DONE_KEY, 1) }
        val client = InstallReferrerClient.newBuilder(dependencies.context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                // Any exception while reading the details becomes an error result with its
                // message, so the handler still gets a result.
                val result = try {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        val details = client.installReferrer
                        InstallReferrerSuccess(
                            details.installReferrer,
                            details.referrerClickTimestampSeconds,
                            details.installBeginTimestampSeconds,
                            details.googlePlayInstantParam,
                        )
                    } else {
                        // Non-OK codes, such as FEATURE_NOT_SUPPORTED or SERVICE_UNAVAILABLE,
                        // become errors that carry the numeric code.
                        InstallReferrerError("responseCode=$responseCode")
                    }
                } catch (e: Exception) {
                    InstallReferrerError(e.message.orEmpty())
                }
                // Closed only after the details have been read, and before the handler runs.
                client.endConnection()
                handler(result)
            }

            override fun onInstallReferrerServiceDisconnected() {
                // Only logs; nothing reconnects here.
                dependencies.logger.log("[InstallReferrerManager] service disconnected")
            }
        })
    }

    companion object {
        const val DONE_KEY = "SAYKIT_INSTALL_REFERRER_DONE"
    }
}
