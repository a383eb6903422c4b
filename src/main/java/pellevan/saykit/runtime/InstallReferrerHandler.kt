/*
 * Turns an install referrer result into an analytics event through the owner's eventTracker. An
 * error sends install_referrer_error with its text. A success sends install_referrer with both
 * timestamps, the instant flag as 1 or 0 and the referrer, then calls onComplete.
 */
package pellevan.saykit.runtime

internal class InstallReferrerHandler(
    private val owner: InstallReferrerManager,
    private val onComplete: () -> Unit,
) : (InstallReferrerResult) -> Unit {

    override fun invoke(result: InstallReferrerResult) {
        when (result) {
            is InstallReferrerError -> {
                owner.dependencies.eventTracker.trackEvent("install_referrer_error", extra = result.error)
            }

            is InstallReferrerSuccess -> {
                owner.dependencies.eventTracker.trackEvent(
                    "install_referrer",
                    param1 = result.referrerClickTimestamp.toInt(),
                    param2 = result.installBeginTimestamp.toInt(),
                    param3 = if (result.isInstant) 1 else 0,
                    extra = result.referrer.orEmpty()
                )
                // Reached only on success; an error result never calls onComplete.
                onComplete.invoke()
            }
        }
    }
}
