/*
 * Polls the player position into audioProgress while isPlaying stays true, using a coroutine
 * started in the given scope.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun CoroutineScope.launchAudioProgressUpdates(
    isPlaying: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    audioProgress: MutableFloatState,
) {
    launch(Dispatchers.IO) {
        while (isPlaying.value) {
            withContext(Dispatchers.Main) {
                // The loop runs on IO, but each player read and state write happens on Main; the
                // value is the position in milliseconds.
                audioProgress.floatValue = exoPlayer.currentPosition.toFloat()
            }
        }
    }
}
