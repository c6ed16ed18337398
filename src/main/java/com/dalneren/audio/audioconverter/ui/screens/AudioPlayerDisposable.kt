/*
 * Cleans up the player when a Compose disposable effect ends, detaching the listener before
 * releasing the player.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class AudioPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: AudioPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
