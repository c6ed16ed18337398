package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Polls [exoPlayer] for the current playing position while [isPlayingState] is true,
 * writing the result to [audioProgress].
 */
internal suspend fun trackAudioProgress(
    isPlayingState: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    audioProgress: MutableFloatState
) {
    // Loops until something else sets isPlayingState to false; the flag is re-read on each pass.
    while (isPlayingState.value) {
        withContext(Dispatchers.Main) {
            // currentPosition is in milliseconds, stored as a Float, so 1500 ms becomes 1500f.
            audioProgress.floatValue = exoPlayer.currentPosition.toFloat()
        }
    }
}
