// Stand-in for Play services' advertising id client, which can't be had here: one random id per
// process.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String?)

    private val info = Info(UUID.randomUUID().toString())

    /**
     * Ignores context; a random id, not the device's.
     */
    fun getAdvertisingIdInfo(context: Context) = info
}
