// Stand-in for Facebook's app events logger, which can't be had here: it records what it is given.
package com.facebook.appevents

import android.content.Context
import android.os.Bundle
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {
    val events = mutableListOf<Triple<String, Double, Bundle?>>()
    val purchases = mutableListOf<Pair<BigDecimal, Currency>>()

    fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle?) {
        events.add(Triple(eventName, valueToSum, parameters))
    }

    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency) {
        purchases.add(purchaseAmount to currency)
    }

    companion object {
        private val instance = AppEventsLogger()

        /**
         * Ignores context and returns one shared logger; Facebook's returns a new one.
         */
        fun newLogger(context: Context) = instance
    }
}
