/*
 * Supplies a fresh Compose state for the currently playing audio; each call returns a new state
 * holding null.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalneren.audio.audioconverter.data.MediaStoreData

object AudioPlayingStateInit : () -> MutableState<MediaStoreData?> {
    override fun invoke() = mutableStateOf<MediaStoreData?>(null)
}
