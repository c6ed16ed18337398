package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.data.MediaStoreData

/**
 * Shows the delete-confirmation dialog for [audio].
 */
internal class ShowDeleteDialogAction(
    private val audio: MediaStoreData,
    private val expandedDropdownMenu: MutableState<Boolean>,
    private val showDialogDeleteAudio: MutableState<Boolean>,
    private val audioEdit: MutableState<MediaStoreData?>
) : () -> Unit {
    /** Closes the dropdown and shows the delete-confirmation dialog for [audio]. */
    override fun invoke() {
        expandedDropdownMenu.value = false
        showDialogDeleteAudio.value = true
        // audioEdit is shared with the edit action and holds the item the delete dialog targets.
        audioEdit.value = audio
    }
}
