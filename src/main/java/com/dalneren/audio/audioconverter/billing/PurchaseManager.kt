/*
 * Reads the ad-removal flag from a private shared-preferences file; callers get false when the
 * flag has never been written.
 */
package com.dalneren.audio.audioconverter.billing

import android.content.Context

object PurchaseManager {

    const val ADS_PREFERENCES_KEY = "ADS_PREFERENCES_KEY"
    const val ADS_STATE_KEY = "ADS_STATE_KEY"

    fun isAccessAdFree(context: Context): Boolean? {
        val sharedPref = context.getSharedPreferences(
            ADS_PREFERENCES_KEY, Context.MODE_PRIVATE
        )
        val areAdsRemoved = sharedPref?.getBoolean(ADS_STATE_KEY, false)
        return areAdsRemoved
    }
}
