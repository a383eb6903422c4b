// Stand-in for Firebase Analytics, which can't be had here: it records the events it is given.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val logged = mutableListOf<Pair<String, Bundle?>>()

    /**
     * Only records events; Firebase Analytics also sends them.
     */
    fun logEvent(name: String, params: Bundle?) {
        logged.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
