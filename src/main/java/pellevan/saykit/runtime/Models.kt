/*
 * Data shapes for Gson and the attribution and purchase calls: attribution, conversion and
 * purchase-verify replies with default values, a purchase request, a mutable purchase record, and
 * a builder for Adjust attribution JSON.
 */
package pellevan.saykit.runtime

import com.google.gson.JsonObject

internal data class AttributionData(val attribution: String? = "", val attributionToken: String? = "")

internal data class ConversionResponse(
    val retry: Int = 0,
    val reloadConfig: Int = 0,
    val success: Int = 0,
    val error: String = "",
)

/**
 * The Adjust attribution as the attribution server reads it.
 */
internal class AdjustPayload {
    private val json = JsonObject()

    /**
     * Each setter adds or replaces one property; a null value is stored as JSON null.
     */
    fun setAdid(value: String?) = json.addProperty("adid", value)
    fun setAdgroup(value: String?) = json.addProperty("adgroup", value)
    fun setCampaign(value: String?) = json.addProperty("campaign", value)
    fun setClickLabel(value: String?) = json.addProperty("clickLabel", value)
    fun setCreative(value: String?) = json.addProperty("creative", value)
    fun setNetwork(value: String?) = json.addProperty("network", value)
    fun setTrackerName(value: String?) = json.addProperty("trackerName", value)
    fun setTrackerToken(value: String?) = json.addProperty("trackerToken", value)

    /**
     * Properties come out in the order they were first set, for example adid then network.
     */
    fun toJson(): String = json.toString()
}

internal data class InAppRequestData(
    val currency: String = "",
    val price: Float = 0f,
    val transaction_id: String = "",
)

internal data class InAppVerifyResponse(val success: Boolean = false, val adjust_iap_token: String = "")

internal class PurchaseInfo {
    var adjustToken = ""
    var currency = ""
    var price = 0f
    var transactionId = ""
}
