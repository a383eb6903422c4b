/*
 * Resolves a message key from the remote config into text in the current language and fills in up
 * to five numbered placeholders. findLocalization picks one matching entry at random, then chooses
 * its text for the language from languageSource. English text is returned as Translated as it
 * stands. Other languages use buildLocalization, which falls back to the English text, marked as
 * Default, when the translated text is empty.
 */
package pellevan.saykit.runtime

import pellevan.saykit.SayKitLanguage
import pellevan.saykit.SayKitLocalization
import pellevan.shared.util.isEmpty

internal class LocalizationProvider(
    context: SdkContext,
) : LocalizationSource, LocalizationDependencies by context {
    /**
     * Returns NotFound when no entry has the key; otherwise the result depends on the current
     * language.
     */
    fun findLocalization(
        key: String,
        arg1: String?,
        arg2: String?,
        arg3: String?,
        arg4: String?,
        arg5: String?,
    ): SayKitLocalization {
        val entries = RemoteConfigStore.config.game_messages
            .filter { it.key == key }
        if (entries.isEmpty()) return SayKitLocalization.NotFound(key)

        // Several entries may share a key, so a different variant can come back on each call.
        val message = entries.random()

        return when (languageSource.language) {
            SayKitLanguage.Arabic -> buildLocalization(key, message.arabic, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Chinese -> buildLocalization(key, message.chinese, message.english, arg1, arg2, arg3, arg4, arg5)
            // English is not checked for emptiness and is always returned as Translated.
            SayKitLanguage.English -> SayKitLocalization.Translated(key, replacePlaceholders(message.english, arg1, arg2, arg3, arg4, arg5))
            SayKitLanguage.French -> buildLocalization(key, message.french, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.German -> buildLocalization(key, message.german, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Hindi -> buildLocalization(key, message.hindi, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Indonesian -> buildLocalization(key, message.indonesian, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Italian -> buildLocalization(key, message.italian, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Japanese -> buildLocalization(key, message.japanese, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Korean -> buildLocalization(key, message.korean, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Polish -> buildLocalization(key, message.polish, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Portuguese -> buildLocalization(key, message.portuguese, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Russian -> buildLocalization(key, message.russian, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Spanish -> buildLocalization(key, message.spanish, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Thai -> buildLocalization(key, message.thai, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Turkish -> buildLocalization(key, message.turkish, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Ukrainian -> buildLocalization(key, message.ukrainian, message.english, arg1, arg2, arg3, arg4, arg5)
            SayKitLanguage.Vietnamese -> buildLocalization(key, message.vietnamese, message.english, arg1, arg2, arg3, arg4, arg5)
        }
    }

    companion object {
        /**
         * The result type tells the caller whether it got the translated text or the English
         * fallback.
         */
        fun buildLocalization(
            key: String,
            localized: String,
            fallback: String,
            arg1: String?,
            arg2: String?,
            arg3: String?,
            arg4: String?,
            arg5: String?,
        ): SayKitLocalization {
            // If isEmpty reports the localized text empty, the fallback is used and wrapped as
            // Default.
            return if (isEmpty(localized)) {
                SayKitLocalization.Default(key, replacePlaceholders(fallback, arg1, arg2, arg3, arg4, arg5))
            } else {
                SayKitLocalization.Translated(key, replacePlaceholders(localized, arg1, arg2, arg3, arg4, arg5))
            }
        }

        /**
         * Replaces every occurrence of {1} through {5} in order. A null argument leaves its
         * placeholder in place. For example, "Level {1} of {2}" with "3" and "10" gives "Level 3
         * of 10". Because the steps run in order, an argument that contains "{2}" is itself
         * replaced by arg2.
         */
        fun replacePlaceholders(
            template: String,
            arg1: String?,
            arg2: String?,
            arg3: String?,
            arg4: String?,
            arg5: String?,
        ): String {
            var result = template
            arg1?.let { result = result.replace("{1}", it) }
            arg2?.let { result = result.replace("{2}", it) }
            arg3?.let { result = result.replace("{3}", it) }
            arg4?.let { result = result.replace("{4}", it) }
            arg5?.let { result = result.replace("{5}", it) }
            return result
        }
    }
}
