/*
 * Each call creates a separate Compose long state whose value starts at 0L.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

private object RemainingTimeStateFactory : () -> MutableLongState {
    override fun invoke(): MutableLongState = mutableLongStateOf(0L)
}
