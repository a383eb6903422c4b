/*
 * Tests three parts. InstallReferrerManager tracks the Play Store referrer once per install and
 * asks again after an error. GdprClickAction tracks the click and opens the privacy URL from the
 * remote config. LocalizationProvider picks the message in the device language, falls back to
 * English, and fills {1} and {2} from its arguments.
 */
package pellevan.saykit

import android.content.Intent
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pellevan.saykit.runtime.AnalyticsEvents
import pellevan.saykit.runtime.GdprClickAction
import pellevan.saykit.runtime.InstallReferrerManager
import pellevan.saykit.runtime.LocalizationProvider
import pellevan.saykit.runtime.PreferenceCache
import pellevan.saykit.runtime.ServiceLocator

class ReferrerGdprLocalizationTest : SdkTestBase() {

    @Test
    fun installReferrerIsTrackedOncePerInstallAndAskedAgainAfterAnError() {
        start()
        // Zero marks the referrer as not yet tracked on this install.
        PreferenceCache.putInt(InstallReferrerManager.DONE_KEY, 0)
        // With no details the stub answers SERVICE_UNAVAILABLE (1), and the flag stays 0 so a
        // later start asks again.
        InstallReferrerClient.playStoreDetails = null
        InstallReferrerManager(ServiceLocator).start()
        assertEquals(0, PreferenceCache.getInt(InstallReferrerManager.DONE_KEY))

        // The second start tracks the referrer and sets the flag; the third, with other details,
        // sends nothing.
        InstallReferrerClient.playStoreDetails = ReferrerDetails("utm_source=store", 111, 222, true)
        InstallReferrerManager(ServiceLocator).start()
        InstallReferrerClient.playStoreDetails = ReferrerDetails("utm_source=later", 333, 444, false)
        InstallReferrerManager(ServiceLocator).start()
        assertEquals(1, PreferenceCache.getInt(InstallReferrerManager.DONE_KEY))

        AnalyticsEvents.trackEvent("referrer_marker")
        awaitEvent("referrer_marker")
        assertEquals("responseCode=1", eventsNamed("install_referrer_error").last()["extra"].asString)
        val referrer = eventsNamed("install_referrer").single()
        // googlePlayInstantParam true is sent as 1.
        assertEquals(listOf("111", "222", "1", "utm_source=store"), listOf("param1", "param2", "param3", "extra").map { referrer[it].asString })
        // The stub's details are static, so they are cleared for the tests that follow.
        InstallReferrerClient.playStoreDetails = null
    }

    @Test
    fun privacyClickIsTrackedAndOpensThePrivacyPage() {
        start("""{"privacy_url": "https://privacy.example/policy"}""")
        GdprClickAction("settings")()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://privacy.example/policy", intent.action to intent.dataString)
        awaitEvent("gdpr_privacy_click")
    }

    @Test
    fun messagesAreLocalizedForTheDeviceLanguageWithEnglishAsDefault() {
        start(
            """{"game_messages": [
                {"key": "welcome", "english": "Hi {1}, level {2}", "french": "Salut {1}, niveau {2}", "german": ""},
                {"key": "no_english", "english": "", "french": "Rien"}
            ]}"""
        )
        val provider = LocalizationProvider(ServiceLocator)
        // Ann fills {1} and 3 fills {2}; the rest of the arguments are null.
        fun find(key: String) = provider.findLocalization(key, "Ann", "3", null, null, null)
        val deviceLocale = Locale.getDefault()
        // The default Locale is JVM-wide, so it is restored even when an assert fails.
        try {
            Locale.setDefault(Locale.FRENCH)
            assertEquals(SayKitLocalization.Translated("welcome", "Salut Ann, niveau 3"), find("welcome"))
            // An empty German text falls back to English as Default. A key whose English text is
            // empty is Default with "" in German, but Translated with "" in English.
            Locale.setDefault(Locale.GERMAN)
            assertEquals(SayKitLocalization.Default("welcome", "Hi Ann, level 3"), find("welcome"))
            assertEquals(SayKitLocalization.Default("no_english", ""), find("no_english"))
            Locale.setDefault(Locale.ENGLISH)
            assertEquals(SayKitLocalization.Translated("no_english", ""), find("no_english"))
            assertEquals(SayKitLocalization.NotFound("missing"), find("missing"))
        } finally {
            Locale.setDefault(deviceLocale)
        }
    }
}
