package com.dalneren.audio.audioconverter.ads

/**
 * Holds the app-open ad state. Screens hide their own ads while one covers the app.
 */
class AppOpenAdManager {
    var isShowingAd = false
}
