// Stand-in for the AppBrain SDK: only the members this app calls. There is no offer wall to open
// here, so a click on the offer-wall view only reaches the app's own listener.
package com.appbrain

import android.content.Context
import android.view.View

object AppBrain {
    private val ads = AdService()

    @JvmStatic
    fun init(context: Context) {}

    @JvmStatic
    fun getAds(): AdService = ads
}

class AdService internal constructor() {
    fun setOfferWallClickListener(context: Context, view: View, listener: View.OnClickListener) {
        view.setOnClickListener(listener)
    }
}
