/*
 * Helpers that treat a null string as empty or blank text as null.
 */
package pellevan.shared.util

internal fun String?.getOrEmpty(): String = this ?: ""

internal fun isEmpty(value: String): Boolean = value.isEmpty()

/**
 * Renamed because its getter would otherwise have the same JVM signature as getOrEmpty above.
 */
@get:JvmName("orEmptyValue")
internal val String?.orEmpty: String get() = this ?: ""

internal val String?.trimOrNullIfBlank: String? get() = this?.trim()?.ifEmpty { null }
