/*
 * Keeps shared Compose state in step with an ExoPlayer. A playback error records the audio that
 * was playing as the failed one, resets progress to zero, drops the current item from the playlist
 * and shows a long toast. Playback-state or play-when-ready changes refresh the isPlaying flag,
 * and the player is prepared again while its duration stays unknown.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.utils.shouldShowPauseButton

class AudioPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val errorMediaItem: MutableState<MediaStoreData?>,
    private val audioProgress: MutableFloatState,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        // Copies the playing audio into the error state before the playlist changes, so the failed
        // item is still known.
        errorMediaItem.value = audioPlaying.value
        audioProgress.floatValue = 0f
        // Drops the failing item so it does not stay in the playlist.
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
            isPlaying.value = exoPlayer.shouldShowPauseButton()
        }
        // Prepare again while the duration is still unknown
        if (!events.contains(Player.EVENT_TRACKS_CHANGED) && player.duration < 0L) {
            player.prepare()
        }
    }
}
