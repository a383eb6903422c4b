// Stand-in for AppLovin's banner view, which can't be had here: a plain view of one solid colour
// that shows where the ad would be; it serves no ad.
package com.applovin.mediation.ads

import android.content.Context
import android.graphics.Color
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk

class MaxAdView(val adUnitId: String, val format: MaxAdFormat, val sdk: AppLovinSdk, context: Context) : View(context) {
    var loadCount = 0
        private set

    init {
        setBackgroundColor(Color.rgb(255, 140, 0))
    }

    /**
     * Only counts calls; AppLovin's loadAd requests an ad.
     */
    fun loadAd() {
        loadCount++
    }
}
