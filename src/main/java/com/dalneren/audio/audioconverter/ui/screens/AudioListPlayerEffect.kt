/*
 * Wires an ExoPlayer to Compose state for an audio list as a DisposableEffect body. The remember
 * call caches one effect object per set of arguments. When the effect runs, it registers a
 * listener that writes failure, playing and progress values into the shared states. On dispose, it
 * detaches that listener and releases the player.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.utils.shouldShowPauseButton

/**
 * Every argument is a remember key, so changing any of them builds a new effect object and a new
 * listener on the next run.
 */
@Composable
internal fun rememberAudioListPlayerEffect(
    exoPlayer: ExoPlayer,
    context: Context,
    audioPlaying: MutableState<MediaStoreData?>,
    errorMediaItem: MutableState<MediaStoreData?>,
    audioProgress: MutableFloatState,
    isPlaying: MutableState<Boolean>,
): (DisposableEffectScope) -> DisposableEffectResult = remember(
    exoPlayer,
    context,
    audioPlaying,
    errorMediaItem,
    audioProgress,
    isPlaying,
) {
    AudioListPlayerEffect(
        exoPlayer = exoPlayer,
        context = context,
        audioPlaying = audioPlaying,
        errorMediaItem = errorMediaItem,
        audioProgress = audioProgress,
        isPlaying = isPlaying,
    )
}

private class AudioListPlayerEffect(
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val errorMediaItem: MutableState<MediaStoreData?>,
    private val audioProgress: MutableFloatState,
    private val isPlaying: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                // Copies the item the UI thinks is playing into the error state before the
                // progress is reset to zero.
                errorMediaItem.value = audioPlaying.value
                audioProgress.floatValue = 0f
                // Drops the failing item from the playlist at the index the player was on.
                exoPlayer.removeMediaItem(exoPlayer.currentMediaItemIndex)
                Toast.makeText(
                    context,
                    R.string.unable_to_play_audios_with_this_file_format,
                    Toast.LENGTH_LONG
                ).show()
            }

            override fun onEvents(player: Player, events: Player.Events) {
                super.onEvents(player, events)
                if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
                    // Refreshed only when playback state or play-when-ready changed, not on every
                    // event batch.
                    isPlaying.value = exoPlayer.shouldShowPauseButton()
                }
                // 时长未知时重新准备播放器
                if (!events.contains(Player.EVENT_TRACKS_CHANGED) && player.duration < 0L) {
                    // Any event batch without a track change triggers this, so prepare can be
                    // called more than once while the duration stays negative.
                    player.prepare()
                }
            }
        }
        exoPlayer.addListener(listener)
        return scope.onDispose {
            // The listener is removed first, then the player is released, so the player keeps no
            // reference to this effect's states.
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }
}
