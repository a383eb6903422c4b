/*
 * Public types of the SDK: the languages it can show, each with the two-letter code that
 * DeviceLanguage compares with the device locale; a lookup result that is missing, translated or
 * default text for a key; and a callback that receives a JSON string.
 */
package pellevan.saykit

enum class SayKitLanguage(val code: String) {
    Arabic("ar"),
    Chinese("zh"),
    English("en"),
    French("fr"),
    German("de"),
    Hindi("hi"),
    Indonesian("id"),
    Italian("it"),
    Japanese("ja"),
    Korean("ko"),
    Polish("pl"),
    Portuguese("pt"),
    Russian("ru"),
    Spanish("es"),
    Thai("th"),
    Turkish("tr"),
    Ukrainian("uk"),
    Vietnamese("vi"),
}

sealed class SayKitLocalization {
    data class NotFound(val key: String) : SayKitLocalization()
    data class Translated(val key: String, val text: String) : SayKitLocalization()
    data class Default(val key: String, val text: String) : SayKitLocalization()
}

fun interface SayKitInAppProductCallback {
    fun onResult(json: String)
}
