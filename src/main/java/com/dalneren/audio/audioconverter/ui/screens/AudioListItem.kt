/*
 * Renders one row of the converted-audio list from its index. It looks up the audio in the view
 * model's list, passes the shared playback state down for display, and attaches click, long-click
 * and menu behaviour. A tap goes to AudioClickAction with the player, the data source factory and
 * the error slot. A long press goes to SelectAudioIndexAction with the index, the selection and
 * the dropdown flag. The options menu is an AudioItemOptions bound to the same index.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel

internal class AudioListItem(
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
) {

    /**
     * The index must lie within convertedAudioList. The caller keeps this true by setting the item
     * count to the list's size.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Read at composition time, so row 2 shows whatever audio is third in the list at that
        // moment.
        val data = viewModel.convertedAudioList[index]
        // Reading floatValue and value here subscribes every composed row to the shared progress
        // and playback states, so they all recompose when either changes.
        AudioItemWithOption(
            modifier = Modifier.fillMaxWidth(),
            audioData = data,
            progressValue = audioProgress.floatValue,
            audioPlaying = audioPlaying.value,
            isPlaying = isPlaying.value,
            playOnClick =
            AudioClickAction(
                data,
                exoPlayer,
                context,
                audioPlaying,
                audioProgress,
                mediaDataSourceFactory,
                errorMediaItem
            ),
            selectAudioOnLongClick =
            remember(currentAudioIndex, index, expandedDropdownMenu) {
                // The long-click handler is rebuilt only when the index or one of the two state
                // objects changes.
                SelectAudioIndexAction(index, currentAudioIndex, expandedDropdownMenu)
            },
            content = AudioItemOptions(
                index,
                expandedDropdownMenu,
                currentAudioIndex,
                data,
                showDialogEditAudio,
                audioEdit,
                context,
                showDialogAskPermissionSetRingtone,
                launcherIntent,
                showDialogDeleteAudio
            ).let { options -> { options() } }
        )
    }
}
