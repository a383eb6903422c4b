/*
 * Loads an ad format by passing it to the host's current flags.
 */
package pellevan.saykit.runtime

import com.applovin.mediation.MaxAdFormat

/**
 * Hands the format, unit id and placement to the flags object that host.getFlags() returns on this
 * call.
 */
internal suspend fun AdBannerManager.loadAdFormat(
    adFormat: MaxAdFormat,
    adUnitId: String,
    placement: String
) {
    host.getFlags().handle(adFormat, adUnitId, placement)
}
