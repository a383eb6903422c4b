// Stand-in for Firebase Crashlytics, which can't be had here: it records the exceptions it is given.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val recorded = mutableListOf<Throwable>()

    /**
     * Only keeps them; Crashlytics reports non-fatals.
     */
    fun recordException(throwable: Throwable) {
        recorded.add(throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        fun getInstance() = instance
    }
}
