/*
 * Verifies a purchase JSON on a server and reports the result to the caller and to analytics.
 * checkInAppOnServer parses the request, posts it with the app key and device and version
 * identifiers in the URL, then reads the response's success flag. Its paths pass either the raw
 * server body, on verified success, or an empty string to callInAppProductCallback, which switches
 * to the main dispatcher before calling back. On verified success, trackIapPurchase also sends the
 * revenue to Adjust and to other analytics.
 */
package pellevan.saykit.runtime

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pellevan.saykit.SayKitInAppProductCallback

/**
 * Verifies in-app purchases on the server and reports verified purchases to attribution and analytics.
 */
internal object InAppPurchaseManager {
    /**
     * The app key is appended directly after this base, followed by the query string.
     */
    const val verifyUrlBase = "https://live.vendor.example/iap/verify/"
    /**
     * Timeout in seconds, passed to NetworkState.execute.
     */
    const val timeoutSeconds = 15

    /**
     * Logs the payload even when callback is null; an empty json means the purchase failed or
     * could not be verified.
     */
    suspend fun callInAppProductCallback(json: String, callback: SayKitInAppProductCallback?) {
        val message = "[InAppManager][callInAppProductCallback] json=$json"
        ServiceLocator.exceptionLogger.log(message)

        callback ?: return

        // Switches to the main dispatcher, so the callback runs there whichever thread called in.
        withContext(ServiceLocator.dispatcherProvider.main()) {
            SayKitLogger.get().log(message)
            callback.onResult(json)
        }
    }

    suspend fun checkInAppOnServer(json: String, callback: SayKitInAppProductCallback?) {
        val data = try {
            // An anonymous TypeToken keeps the generic type for Gson.
            val type = object : TypeToken<InAppRequestData>() {}.type
            JsonSerializer.gson().fromJson<InAppRequestData>(json, type)
                ?: throw IllegalArgumentException("Failed to deserialize json")
        } catch (t: Throwable) {
            AnalyticsEvents.trackEventWithDefaults(
                "sk_exception",
                extra = "Failed to parse InAppRequestData: ${t.message}",
            )
            // A parse failure reports an empty result and skips the network call.
            callInAppProductCallback("", callback)
            return
        }
        val appKey = SdkState.settings.appKey
        val idfa = ServiceLocator.advertisingInfo.value.idfa
        val idfv = ServiceLocator.currentIdentity.value.deviceId
        val versionName = ServiceLocator.appInfo.value.version.name
        val timestamp = Clock.now().toInt()
        val saykitVersion = ServiceLocator.versionProviderLazy.value.sdkVersion
        val urlString = "$verifyUrlBase$appKey?idfa=$idfa&idfv=$idfv&version=$versionName&ts=$timestamp&saykit=$saykitVersion"
        val request = Request.Builder()
            .url(urlString)
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        // The result is a (data, error) pair: a 2xx response puts its body in data, a non-2xx
        // response puts its body in error, and an exception puts its message in error. For
        // example, a 500 with body "bad" gives ("", "bad").
        val (serverData, serverError) = try {
            val response = NetworkState.execute(request, timeoutSeconds)
            if (response.isSuccessful) {
                (response.body?.string() ?: "") to ""
            } else {
                "" to (response.body?.string() ?: "")
            }
        } catch (t: Throwable) {
            "" to (t.message ?: "")
        }

        // Both conditions are needed, so a 2xx response with an empty body also goes to the
        // failure branch.
        if (serverError.isEmpty() && serverData.isNotEmpty()) {
            try {
                val responseType = object : TypeToken<InAppVerifyResponse>() {}.type
                val response = JsonSerializer.gson().fromJson<InAppVerifyResponse>(serverData, responseType)
                    ?: throw IllegalArgumentException("Failed to deserialize json")
                if (response.success) {
                    // The callback gets the server body, not the original request JSON.
                    callInAppProductCallback(serverData, callback)
                    trackIapPurchase(
                        PurchaseInfo().apply {
                            adjustToken = response.adjust_iap_token
                            currency = data.currency
                            price = data.price
                            transactionId = data.transaction_id
                        }
                    )
                    AnalyticsEvents.trackEventWithDefaults(
                        "iap_sdk_check",
                        param1 = 1,
                        extra = "success",
                    )
                    return
                }
                // The server answered but reported no success.
                callInAppProductCallback("", callback)
                AnalyticsEvents.trackEventWithDefaults(
                    "iap_sdk_check",
                    param1 = 0,
                    extra = "serverError",
                )
            } catch (t: Throwable) {
                AnalyticsEvents.trackEventWithDefaults(
                    "sk_exception",
                    extra = "[InAppManager] CheckInAppOnServer: ${t.message}",
                )
                callInAppProductCallback("", callback)
            }
        } else {
            // Network or HTTP failure; both strings are logged as extras, with no param1.
            callInAppProductCallback("", callback)
            AnalyticsEvents.trackEventWithDefaults(
                "iap_sdk_check",
                extra = serverError,
                extra2 = serverData,
            )
        }
    }

    /**
     * Catches every error from tracking and only logs its message, so a tracking failure never
     * reaches checkInAppOnServer.
     */
    fun trackIapPurchase(purchase: PurchaseInfo) {
        try {
            // Adjust gets the event only when the attribution is "adjust" and the token is not
            // empty.
            if (AttributionManager.attribution == "adjust" && purchase.adjustToken.length > 0) {
                Adjust.trackEvent(
                    AdjustEvent(purchase.adjustToken).apply {
                        setRevenue(purchase.price.toDouble(), purchase.currency)
                        setOrderId(purchase.transactionId)
                    },
                )
            }
            Bundle().apply {
                putString("currency", purchase.currency)
                // A zero price leaves out "value", so the event carries only the currency.
                if (purchase.price != 0.0f) putFloat(
                    "value",
                    purchase.price,
                )
            }.also { params ->
                CrashReporter.analytics.logEvent("inapp_purchase", params)
            }

            // Purchase logging needs disable_fb_purchase_manager to be anything but 1 and
            // fb_purchase_iap_revenue to equal 1.
            if (SdkState.config().runtime.disable_fb_purchase_manager != 1 &&
                SdkState.config().runtime.fb_purchase_iap_revenue == 1
            ) {
                CrashReporter.logPurchase(purchase.price, purchase.currency)
            }
            AnalyticsEvents.trackEventWithDefaults(
                "iap_sdk_event",
                extra = "{ \"price\":${purchase.price},\"currency\":\"${purchase.currency}\"}",
            )
        } catch (t: Throwable) {
            SayKitLogger.get().log(t.message ?: "")
        }
    }
}
