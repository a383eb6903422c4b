/*
 * Tracks a privacy click, then forwards its stored source to the click handler.
 */
package pellevan.saykit.runtime

internal class GdprClickAction(private val clickSource: String) : () -> Unit {
    override fun invoke() {
        AnalyticsEvents.trackEvent("gdpr_privacy_click")
        ServiceLocator.gdprClickHandler.onClick(clickSource)
    }
}
