/*
 * Exposes one composable lambda that renders a native ad inside a given host view.
 */
package com.dalneren.audio.audioconverter.ui.components

import android.view.View
import androidx.compose.runtime.Composable
import com.google.android.gms.ads.nativead.NativeAd

object AdSlots {

    /**
     * Passes both arguments through to NativeAdContent unchanged.
     */
    internal val nativeAdContent: @Composable (NativeAd, View) -> Unit = { ad: NativeAd, view: View ->
        NativeAdContent(
            nativeAd = ad,
            view = view
        )
    }
}
