/*
 * Creates a new Compose Boolean state that starts false, the value SaveAudioFormatSelectedAction
 * sets to true.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ShowSaveDialogStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
