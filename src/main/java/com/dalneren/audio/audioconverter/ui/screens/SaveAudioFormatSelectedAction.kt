/*
 * Handles a format choice for a media item. When both the media data and the format are present,
 * it stores them together as the pending save properties and then opens the save dialog. Otherwise
 * it shows a long error toast and leaves both states unchanged.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.AudioFormat
import com.dalneren.audio.audioconverter.data.AudioSaveProperties
import com.dalneren.audio.audioconverter.data.MediaStoreData

private class SaveAudioFormatSelectedAction(
    private val context: Context,
    private val audioSaveProperties: MutableState<AudioSaveProperties?>,
    private val showSaveDialog: MutableState<Boolean>
) : (MediaStoreData?, AudioFormat?) -> Unit {
    override fun invoke(mediaStoreData: MediaStoreData?, selectedFormat: AudioFormat?) {
        // The is checks also smart-cast both nullable arguments, so a null for either one goes to
        // the toast branch.
        if (mediaStoreData is MediaStoreData && selectedFormat is AudioFormat) {
            // The first parameter is the audioMediaStoreData of the file.
            // The second parameter is the audioFormat chosen
            audioSaveProperties.value = AudioSaveProperties(mediaStoreData, selectedFormat)
            showSaveDialog.value = true
        } else Toast.makeText(context, R.string.an_error_occurred_while_converting, Toast.LENGTH_LONG).show()
    }
}
