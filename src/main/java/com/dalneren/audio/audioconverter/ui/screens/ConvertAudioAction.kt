/*
 * Finishes a conversion when it is invoked as a plain () -> Unit. It calls the ad manager's load
 * and remove steps, hides the loading dialog and sets the review counter. It then stores in the
 * view model the media data looked up from the converted Uri, resets progress to 0 and finally
 * calls onConvertedAudio, so the callback sees the updated view-model value.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.ads.InterstitialAdManager
import com.dalneren.audio.audioconverter.data.Response
import com.dalneren.audio.audioconverter.review.InAppReview
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel
import com.dalneren.audio.audioconverter.utils.FileUtils

class ConvertAudioAction(
    private val interstitialAdManager: InterstitialAdManager,
    private val inAppReview: InAppReview,
    private val context: Context,
    private val state: Response<Uri>,
    private val viewModel: AppViewModel,
    private val onConvertedAudio: () -> Unit,
    private val showLoadingDialog: MutableState<Boolean>,
    private val loadingProgress: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        // I request a new InterstitialAd
        interstitialAdManager.loadInterstitial()
        showLoadingDialog.value = false
        // I set the countingReview value to 1
        inAppReview.setCountingReview(1)
        interstitialAdManager.removeInterstitial()
        // State must be Response.Success here, because any other Response makes the cast throw
        // before progress is reset or the callback runs.
        viewModel.convertedAudio.value = FileUtils.getMediaStoreDataFromUri(context, (state as Response.Success).data)
        loadingProgress.floatValue = 0F
        onConvertedAudio()
    }
}
