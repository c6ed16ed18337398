package com.dalneren.audio.audioconverter.ads

import android.content.Context
import androidx.annotation.StringRes
import com.dalneren.audio.audioconverter.billing.PurchaseManager
import com.dalneren.audio.audioconverter.utils.CommonUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialAdManager(private val context: Context, @StringRes private val adUnitRes: Int) {

    private var interstitialAd: InterstitialAd? = null

    fun loadInterstitial() {
        if (PurchaseManager.isAccessAdFree(context) == true) return
        InterstitialAd.load(context, context.getString(adUnitRes), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                }
            })
    }

    /**
     * Shows the loaded ad unless the review prompt was just asked for. onDone runs when the ad
     * closes, or at once when none is shown.
     */
    fun showInterstitial(showingReview: Boolean, onDone: () -> Unit) {
        val ad = interstitialAd
        if (ad == null || showingReview) {
            onDone()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                onDone()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                interstitialAd = null
                onDone()
            }
        }
        ad.show(with(CommonUtil) { context.findActivity() })
    }

    fun removeInterstitial() {
        interstitialAd = null
    }
}
