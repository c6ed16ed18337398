/*
 * Each call creates a separate Compose state holding an AudioFormat that starts as null until a
 * format is assigned.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalneren.audio.audioconverter.data.AudioFormat

private object FormatCheckedItemStateFactory : () -> MutableState<AudioFormat?> {
    override fun invoke(): MutableState<AudioFormat?> = mutableStateOf(null)
}
