/*
 * Builds the rows of a lazy audio list and connects each row's play and choose actions to one
 * shared ExoPlayer. When invoked with a LazyListScope, it emits one AudioItem per entry. If the
 * list is empty, it emits an empty-state item once loading has finished, or placeholder rows while
 * the view model still reports loading. Playback state lives in the Compose states passed in
 * (current track, progress, playing flag and failing track), so every row reads and writes the
 * same values. Tapping a different track swaps the player's source before play/pause is
 * dispatched, while tapping the current track skips the reload.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel
import com.dalneren.audio.audioconverter.utils.dispatchPlayPause

internal class AudioListContent(
    private val newList: List<MediaStoreData>,
    private val viewModel: AppViewModel,
    private val audioProgress: MutableFloatState,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val mediaDataSourceFactory: MutableState<DefaultDataSource.Factory>,
    private val errorMediaItem: MutableState<MediaStoreData?>,
    private val onChooseAudio: () -> Unit,
    private val emptyListItem: @Composable LazyItemScope.() -> Unit,
    private val loadingItem: @Composable LazyItemScope.() -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        if (newList.isNotEmpty()) {
            scope.items(newList.size) { index: Int ->
                val audio = newList[index]
                AudioItem(
                    Modifier.fillMaxWidth(),
                    audio,
                    audioProgress.floatValue,
                    isPlaying.value,
                    { _: MediaStoreData ->
                        if (audioPlaying.value?.uri != audio.uri) {
                            // Another track was picked: load its source before toggling playback
                            audioProgress.floatValue = 0f
                            // Autoplay is cleared before the source swap, so preparing the new
                            // source does not start it; the dispatchPlayPause call below then
                            // handles playback.
                            exoPlayer.playWhenReady = false
                            // The item at index 0 is removed before the new source is appended, so
                            // the chosen track takes its place in the player.
                            exoPlayer.removeMediaItem(0)
                            val mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory.value).createMediaSource(MediaItem.fromUri(audio.uri))
                            exoPlayer.addMediaSource(mediaSource)
                            exoPlayer.prepare()
                        } else {
                            // The same track was tapped again: if it is the one recorded as
                            // failing, a toast explains the format problem, but play/pause is
                            // still dispatched.
                            if (errorMediaItem.value != null && errorMediaItem.value == audio) {
                                Toast.makeText(context, R.string.unable_to_play_audios_with_this_file_format, Toast.LENGTH_LONG).show()
                            }
                        }
                        // This is set before dispatching, so a later tap on this row takes the
                        // same-track branch instead of reloading the source.
                        audioPlaying.value = audio
                        exoPlayer.dispatchPlayPause()
                    },
                    audioPlaying.value,
                    { chosen: MediaStoreData ->
                        viewModel.loadMediaStoreDataFromUri(chosen.uri)
                        onChooseAudio.invoke()
                    }
                )
            }
        } else {
            // An empty list shows a single empty-state item, and only once loading has finished.
            if (!viewModel.isAudiosLoading) {
                scope.item(null, null, emptyListItem)
            } else {
                // Placeholder rows while audios are loading
                var i = 0
                while (true) {
                    // The loop emits exactly 20 loading placeholders.
                    if (i >= 20) {
                        break
                    }
                    scope.item(null, null, loadingItem)
                    i++
                }
            }
        }
    }
}
