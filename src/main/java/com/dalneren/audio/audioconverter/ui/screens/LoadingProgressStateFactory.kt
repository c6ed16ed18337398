/*
 * Creates a new Compose float state at 0F, which matches the value ConvertAudioAction resets
 * progress to.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

private object LoadingProgressStateFactory : () -> MutableFloatState {
    override fun invoke(): MutableFloatState = mutableFloatStateOf(0F)
}
