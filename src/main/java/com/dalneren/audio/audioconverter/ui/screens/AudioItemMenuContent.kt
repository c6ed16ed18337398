/*
 * Builds the entries of one audio row's options menu: rename, set as ringtone and share, then a
 * divider and a delete entry styled differently. Each entry's click handler is an action object
 * that receives the row's audio together with the caller-owned MutableState flags it may change,
 * such as the dropdown's expanded flag and the dialog flags. This class only hands those states on
 * to the actions.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.MediaStoreData

/**
 * The states are held by reference, so a write made by any action is seen by every composable
 * reading the same state object.
 */
internal class AudioItemMenuContent(
    private val audio: MediaStoreData,
    private val showDialogEditAudio: MutableState<Boolean>,
    private val expandedDropdownMenu: MutableState<Boolean>,
    private val audioEdit: MutableState<MediaStoreData?>,
    private val context: Context,
    private val showDialogAskPermissionSetRingtone: MutableState<Boolean>,
    private val launcherIntent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val showDialogDeleteAudio: MutableState<Boolean>
) {

    /**
     * Entries appear top to bottom in the order they are emitted here. Each action object is built
     * anew on every recomposition, so it always captures the current audio.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        // Rename and delete are the only entries handed audioEdit, so they share that one nullable
        // slot.
        DropdownMenuAudioItem(
            icon = painterResource(id = R.drawable.round_edit_24),
            text = stringResource(id = R.string.rename),
            onClick = EditAudioAction(audio, showDialogEditAudio, expandedDropdownMenu, audioEdit)
        )
        // Ringtone setting receives the Context and the permission-dialog flag instead of
        // audioEdit.
        DropdownMenuAudioItem(
            icon = painterResource(id = R.drawable.round_notifications_active_24),
            text = stringResource(id = R.string.set_as_ringtone),
            onClick =
            SetRingtoneAction(
                context,
                audio,
                expandedDropdownMenu,
                showDialogAskPermissionSetRingtone
            )
        )
        // Share is the only entry given launcherIntent, the launcher that starts an Intent and
        // returns an ActivityResult.
        DropdownMenuAudioItem(
            icon = painterResource(id = R.drawable.round_share_24),
            text = stringResource(id = R.string.share),
            onClick = ShareAudioAction(context, audio, launcherIntent, expandedDropdownMenu)
        )
        Divider(thickness = 2.dp)
        // Delete uses DropdownMenuItem directly rather than DropdownMenuAudioItem, which lets it
        // take primary-colored text and icon and its own 20 dp horizontal padding.
        DropdownMenuItem(
            text = DeleteOptionText,
            leadingIcon = DeleteOptionIcon,
            colors =
            MenuDefaults.itemColors(
                textColor = MaterialTheme.colorScheme.primary,
                leadingIconColor = MaterialTheme.colorScheme.primary
            ),
            contentPadding = PaddingValues(horizontal = 20.dp),
            onClick =
            ShowDeleteDialogAction(audio, expandedDropdownMenu, showDialogDeleteAudio, audioEdit)
        )
    }
}
