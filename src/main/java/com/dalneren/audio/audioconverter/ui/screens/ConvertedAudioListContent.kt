/*
 * Supplies the items of the converted-audio lazy list. It picks one of three layouts from the view
 * model's state: one row per converted audio, a single empty-state item, or a block of loading
 * placeholders. It is a plain function of LazyListScope rather than a composable, so it can be
 * passed where a list-building lambda is expected and runs while the list is being built. It only
 * forwards the state objects it holds to AudioListItem.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.ui.components.ItemListLoading
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel

internal class ConvertedAudioListContent(
    private val viewModel: AppViewModel,
    private val currentAudioIndex: MutableIntState,
    private val expandedDropdownMenu: MutableState<Boolean>,
    private val audioProgress: MutableFloatState,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val mediaDataSourceFactory: MutableState<DefaultDataSource.Factory>,
    private val errorMediaItem: MutableState<MediaStoreData?>,
    private val showDialogEditAudio: MutableState<Boolean>,
    private val audioEdit: MutableState<MediaStoreData?>,
    private val showDialogAskPermissionSetRingtone: MutableState<Boolean>,
    private val launcherIntent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val showDialogDeleteAudio: MutableState<Boolean>
) : (LazyListScope) -> Unit {

    override fun invoke(
        scope: LazyListScope
    ) {
        // The list is checked before the loading flag, so rows that are already present are shown
        // even while isAudiosLoading is true.
        if (viewModel.convertedAudioList.isNotEmpty()) {
            // With a null key each row is identified by its position, so remembered values in a
            // row stay with the index rather than with the audio. For five audios this emits rows
            // 0 to 4. One AudioListItem serves them all, and the adapter passes each row's
            // LazyItemScope and index.
            scope.items(
                count = viewModel.convertedAudioList.size,
                key = null,
                itemContent =
                    AudioListItem(
                        viewModel,
                        currentAudioIndex,
                        expandedDropdownMenu,
                        audioProgress,
                        audioPlaying,
                        isPlaying,
                        exoPlayer,
                        context,
                        mediaDataSourceFactory,
                        errorMediaItem,
                        showDialogEditAudio,
                        audioEdit,
                        showDialogAskPermissionSetRingtone,
                        launcherIntent,
                        showDialogDeleteAudio
                    ).let { item -> { index -> item(this, index) } }
            )
        } else if (!viewModel.isAudiosLoading) {
            // Reached only when the list is empty and loading has finished.
            scope.item(key = null, content = NoAudioItem)
        } else {
            // Placeholder rows while the list is loading
            for (i in 0 until 20) {
                // A fixed 20 rows are emitted, whatever size the list ends up having.
                scope.item(key = null) { ItemListLoading() }
            }
        }
    }
}
