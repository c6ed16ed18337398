package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.data.MediaStoreData

/**
 * Opens the edit dialog for [audio] by closing the dropdown and showing [showDialogEditAudio].
 */
internal class EditAudioAction(
    private val audio: MediaStoreData,
    private val showDialogEditAudio: MutableState<Boolean>,
    private val expandedDropdownMenu: MutableState<Boolean>,
    private val audioEdit: MutableState<MediaStoreData?>
) : () -> Unit {
    /** Opens the edit dialog for [audio] and closes the dropdown context menu. */
    override fun invoke() {
        showDialogEditAudio.value = true
        expandedDropdownMenu.value = false
        // audioEdit records which item the edit dialog works on, replacing any item left from an
        // earlier edit or delete.
        audioEdit.value = audio
    }
}
