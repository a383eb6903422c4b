// Stand-in for the AppLovin SDK, which can't be had here: it only records that it was initialized.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk(val context: Context) {
    var initializeCount = 0
        private set

    fun isInitialized() = initializeCount > 0

    /**
     * Only counts calls; AppLovin actually initializes.
     */
    fun initializeSdk() {
        initializeCount++
    }
}
