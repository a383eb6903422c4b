// Stand-in for the Adjust attribution SDK, which can't be had here: it records what the app hands
// it and answers only what a test or the example set as the Adjust server's answer.
package com.adjust.sdk

import android.content.Context

enum class LogLevel { VERBOSE }

class AdjustConfig(val context: Context, val appToken: String?, val environment: String) {
    val given = mutableMapOf<String, Any?>()

    fun setLogLevel(logLevel: LogLevel) {
        given["logLevel"] = logLevel
    }

    fun setNeedsCost(needsCost: Boolean) {
        given["needsCost"] = needsCost
    }

    fun setExternalDeviceId(externalDeviceId: String?) {
        given["externalDeviceId"] = externalDeviceId
    }
}

class AdjustEvent(val eventToken: String) {
    val given = mutableMapOf<String, Any?>()

    fun setRevenue(revenue: Double, currency: String) {
        given["revenue"] = revenue
        given["currency"] = currency
    }

    fun setOrderId(orderId: String) {
        given["orderId"] = orderId
    }
}

class AdjustAttribution {
    var adid: String? = null
    var adgroup: String? = null
    var campaign: String? = null
    var clickLabel: String? = null
    var costAmount: Double = Double.NaN
    var costCurrency: String? = null
    var costType: String? = null
    var creative: String? = null
    var fbInstallReferrer: String? = null
    var network: String? = null
    var trackerName: String? = null
    var trackerToken: String? = null
}

object Adjust {
    /** The config the app started Adjust with, null before onCreate. */
    var startedWith: AdjustConfig? = null
    val trackedEvents = mutableListOf<AdjustEvent>()
    /** What the Adjust server would have answered. */
    @Volatile var serverAdid: String? = null
    @Volatile var serverAttribution: AdjustAttribution? = null

    /**
     * This stub only records the config, while the real Adjust.onCreate starts the SDK with it and
     * begins tracking.
     */
    fun onCreate(config: AdjustConfig) {
        startedWith = config
    }

    fun trackEvent(event: AdjustEvent) {
        trackedEvents.add(event)
    }

    fun getAdid(): String? = serverAdid

    fun getAttribution(): AdjustAttribution? = serverAttribution
}
