package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Closes the audio-item dropdown context menu by clearing [expandedDropdownMenu].
 */
internal class CloseDropdownAction(
    private val expandedDropdownMenu: MutableState<Boolean>
) : () -> Unit {

    /** Hides the dropdown context menu by clearing [expandedDropdownMenu]. */
    override fun invoke() {
        // Only the menu flag is cleared; the selected index and audioEdit stay as they were.
        expandedDropdownMenu.value = false
    }
}
