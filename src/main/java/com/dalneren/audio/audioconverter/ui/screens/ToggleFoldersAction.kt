/*
 * Flips the showFolders flag and then calls onOpenFolderList, so the callback runs after the value
 * has already been toggled.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleFoldersAction(
    private val onOpenFolderList: () -> Unit,
    private val showFolders: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFolders.value = !showFolders.value
        onOpenFolderList()
    }
}
