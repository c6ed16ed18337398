/*
 * Decides whether one list row shows the options dropdown and wires its dismiss handler and its
 * content. Every row gets its own instance, but only the row whose index equals the shared
 * currentAudioIndex composes the menu, and the other rows emit nothing here. The expanded flag is
 * shared by all rows, so opening or closing it affects whichever row is currently selected.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalneren.audio.audioconverter.data.MediaStoreData

internal class AudioItemOptions(
    private val index: Int,
    private val expandedDropdownMenu: MutableState<Boolean>,
    private val currentAudioIndex: MutableIntState,
    private val audio: MediaStoreData,
    private val showDialogEditAudio: MutableState<Boolean>,
    private val audioEdit: MutableState<MediaStoreData?>,
    private val context: Context,
    private val showDialogAskPermissionSetRingtone: MutableState<Boolean>,
    private val launcherIntent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val showDialogDeleteAudio: MutableState<Boolean>
) {

    /**
     * Reading intValue during composition makes each row recompose when the selection changes.
     */
    @Composable
    operator fun invoke() {
        // Only the currently selected item hosts the options menu
        if (currentAudioIndex.intValue == index) {
            // With currentAudioIndex at 3, row 3 composes this dropdown and its visibility follows
            // expandedDropdownMenu, while every other row skips it. The content adapter passes the
            // dropdown's ColumnScope receiver to the menu.
            DropdownMenuOption(expanded = expandedDropdownMenu.value,
                onDismissRequest = remember(expandedDropdownMenu) {
                    // Remembered per state object, so recompositions reuse one dismiss callback
                    // instead of building a new one.
                    CloseDropdownAction(expandedDropdownMenu)
                },
                modifier = Modifier
                    .defaultMinSize(minWidth = 250.dp),
                content = AudioItemMenuContent(
                    audio,
                    showDialogEditAudio,
                    expandedDropdownMenu,
                    audioEdit,
                    context,
                    showDialogAskPermissionSetRingtone,
                    launcherIntent,
                    showDialogDeleteAudio
                ).let { menu -> { menu(this) } }
            )
        }
    }
}
