package com.dalneren.audio.audioconverter

import android.app.Application
import com.dalneren.audio.audioconverter.ads.AppOpenAdManager

class AudioConverterApp : Application() {
    val appOpenAdManager = AppOpenAdManager()
}
