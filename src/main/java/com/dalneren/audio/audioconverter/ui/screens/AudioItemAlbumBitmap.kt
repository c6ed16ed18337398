package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.utils.FileUtils
import kotlinx.coroutines.flow.first

internal suspend fun loadAlbumBitmap(context: Context, audio: MediaStoreData, albumBitmap: MutableState<Bitmap?>) {
    // Only the first emitted picture is kept; first() throws if the flow completes without
    // emitting.
    albumBitmap.value = FileUtils.getEmbeddedPicture(context, audio.uri).first()
}
