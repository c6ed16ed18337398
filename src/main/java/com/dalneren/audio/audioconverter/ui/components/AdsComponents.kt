package com.dalneren.audio.audioconverter.ui.components

import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalneren.audio.audioconverter.billing.PurchaseManager
import com.dalneren.audio.audioconverter.ui.theme.AdAttribution
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * A banner that loads while enabled, that is while no app-open ad covers the screen, and only
 * while the ads were not removed.
 */
@Composable
fun AdmobBanner(modifier: Modifier = Modifier, adUnitId: String, enabled: Boolean) {
    if (!enabled || PurchaseManager.isAccessAdFree(LocalContext.current) == true) return
    AndroidView(modifier = modifier, factory = { context ->
        AdView(context).apply {
            setAdSize(AdSize.BANNER)
            this.adUnitId = adUnitId
            loadAd(AdRequest.Builder().build())
        }
    })
}

/**
 * Loads a native ad while enabled and shows it through NativeAdContent once one arrives.
 */
@Composable
fun AdmobNative(modifier: Modifier = Modifier, adUnitId: String, enabled: Boolean) {
    val context = LocalContext.current
    var nativeAd by remember { mutableStateOf<NativeAd?>(null) }
    LaunchedEffect(adUnitId, enabled) {
        if (enabled) {
            AdLoader.Builder(context, adUnitId)
                .forNativeAd { nativeAd = it }
                .build()
                .loadAd(AdRequest.Builder().build())
        }
    }
    DisposableEffect(Unit) {
        onDispose { nativeAd?.destroy() }
    }
    val ad = nativeAd ?: return
    AndroidView(modifier = modifier, factory = { viewContext ->
        NativeAdView(viewContext).apply {
            addView(ComposeView(viewContext).apply {
                setContent { AdSlots.nativeAdContent(ad, this@apply) }
            })
        }
    })
}

@Composable
fun NativeAdContent(nativeAd: NativeAd, view: View) {
    LaunchedEffect(nativeAd) { (view as NativeAdView).setNativeAd(nativeAd) }
    Column(modifier = Modifier.padding(8.dp)) {
        Text(text = "Ad", color = AdAttribution, style = MaterialTheme.typography.bodySmall)
        Text(text = nativeAd.headline.orEmpty(), style = MaterialTheme.typography.titleMedium)
        Text(text = nativeAd.body.orEmpty(), style = MaterialTheme.typography.bodyMedium)
    }
}
