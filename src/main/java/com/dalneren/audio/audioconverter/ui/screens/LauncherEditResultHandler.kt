/*
 * Handles the outcome of an edit request. On success it reloads the converted audios through the
 * view model and, when the edited audio's uri matches the playing one, stops and clears playback.
 * On failure it shows a long toast with the delete-failure message.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel

class LauncherEditResultHandler(
    private val viewModel: AppViewModel,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val audioEdit: MutableState<MediaStoreData?>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            viewModel.loadConvertedAudios()
            // Stop playback if the edited audio is the one currently playing
            if (audioPlaying.value?.uri == audioEdit.value?.uri) {
                exoPlayer.pause()
                // Removes the item at index 0, which is taken to be the playing one, then clears
                // the playing state.
                exoPlayer.removeMediaItem(0)
                audioPlaying.value = null
            }
        } else {
            Toast.makeText(
                context,
                R.string.unable_to_delete_audio,
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
