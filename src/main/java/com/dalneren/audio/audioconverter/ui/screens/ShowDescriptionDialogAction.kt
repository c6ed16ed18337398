/*
 * Opens the description dialog by setting the shared flag to true, and never sets it back.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState

private class ShowDescriptionDialogAction(
    private val showDescriptionDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDescriptionDialog.value = true
    }
}
