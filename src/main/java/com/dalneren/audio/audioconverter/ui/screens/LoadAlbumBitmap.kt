package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.utils.FileUtils
import kotlinx.coroutines.flow.first

/**
 * Loads the embedded album artwork for [audio] and stores it in [albumBitmap].
 */
internal suspend fun loadAlbumBitmap(
    context: Context,
    audio: MediaStoreData,
    albumBitmap: MutableState<Bitmap?>
) {
    // first() takes only the first emitted picture and cancels the flow; it suspends until one
    // arrives and throws if the flow completes empty.
    albumBitmap.value = FileUtils.getEmbeddedPicture(context, audio.uri).first()
}
