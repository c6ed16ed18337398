package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.data.MediaStoreData

/**
 * Sets [currentAudioIndex] to [index] and shows the dropdown context menu for that audio item.
 */
internal class SelectAudioIndexAction(
    private val index: Int,
    private val currentAudioIndex: MutableIntState,
    private val expandedDropdownMenu: MutableState<Boolean>
) : (MediaStoreData) -> Unit {

    /**
     * Selects the audio at [index] by updating [currentAudioIndex] and shows the dropdown menu
     * associated with that audio item via [expandedDropdownMenu].
     */
    override fun invoke(it: MediaStoreData) {
        // The clicked item argument is ignored; the index captured at construction decides which
        // audio the menu acts on.
        currentAudioIndex.intValue = index
        expandedDropdownMenu.value = true
    }
}
