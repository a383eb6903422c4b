// Stand-in for the Play Store's install referrer client, which can't be had here: it answers
// SERVICE_UNAVAILABLE unless a test set the details the Play Store would have given.
package com.android.installreferrer.api

import android.content.Context
import android.os.RemoteException

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)
    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(
    val installReferrer: String?,
    val referrerClickTimestampSeconds: Long,
    val installBeginTimestampSeconds: Long,
    val googlePlayInstantParam: Boolean,
)

class InstallReferrerClient private constructor(private val details: ReferrerDetails?) {
    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
    }

    class Builder(context: Context) {
        fun build() = InstallReferrerClient(playStoreDetails)
    }

    var connectionCount = 0
        private set

    val installReferrer: ReferrerDetails
        get() = details ?: throw RemoteException("not connected")

    /**
     * Calls the listener at once, inside startConnection, whereas the Play Store client answers
     * later, after binding to the store's service.
     */
    fun startConnection(listener: InstallReferrerStateListener) {
        connectionCount++
        listener.onInstallReferrerSetupFinished(
            if (details != null) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE
        )
    }

    fun endConnection() {}

    companion object {
        /** What the Play Store would answer; null until a test sets it. */
        @Volatile var playStoreDetails: ReferrerDetails? = null

        fun newBuilder(context: Context) = Builder(context)
    }
}
