package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.utils.dispatchPlayPause

/**
 * Handles a click on an audio list item: loads a new media item into [exoPlayer] if the clicked
 * track differs from the one currently playing, then toggles play/pause via [dispatchPlayPause].
 */
internal class AudioClickAction(
    private val audio: MediaStoreData,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val audioProgress: MutableFloatState,
    private val mediaDataSourceFactory: MutableState<DefaultDataSource.Factory>,
    private val errorMediaItem: MutableState<MediaStoreData?>
) : (MediaStoreData) -> Unit {

    /**
     * Prepares [audio] in [exoPlayer] unless it is already the playing track (in which case a
     * message is shown if it failed to play), updates [audioPlaying], and dispatches the
     * play/pause intent.
     *
     * @param it the clicked [MediaStoreData].
     */
    override fun invoke(it: MediaStoreData) {
        // stop playing and remove previous playing track only when tracks are different
        val isNewAudio = audioPlaying.value?.uri != audio.uri
        // Tracks are compared by uri, so clicking the current track again skips reloading and only
        // toggles play/pause.
        if (isNewAudio) {
            audioProgress.floatValue = 0f
            // Playback is held before the swap. The item at index 0 is removed and then one new
            // source is added, so the playlist keeps a single track.
            exoPlayer.playWhenReady = false
            exoPlayer.removeMediaItem(0)
            val audioSource = ProgressiveMediaSource.Factory(
                mediaDataSourceFactory.value
            ).createMediaSource(MediaItem.fromUri(audio.uri))
            exoPlayer.addMediaSource(audioSource)
            exoPlayer.prepare()
        } else {
            // show an error message to the user only if this track failed to play
            if (errorMediaItem.value != null) {
                val errorItem = errorMediaItem.value
                // Equality with audio means an error stored for another track shows no message
                // here.
                if (errorItem != null && errorItem == audio) {
                    Toast.makeText(
                        context,
                        R.string.unable_to_play_audios_with_this_file_format,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        // Set in both branches so the next click compares against this track.
        audioPlaying.value = audio
        exoPlayer.dispatchPlayPause()
    }
}
