/*
 * Keeps the currently playing list item across recompositions, starting as null until something
 * plays.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dalneren.audio.audioconverter.data.MediaStoreData

@Composable
internal fun rememberAudioPlayingState(): MutableState<MediaStoreData?> = remember { mutableStateOf<MediaStoreData?>(null) }
