package com.dalneren.audio.audioconverter.data

/**
 * Pairs a source audio with its target format; name defaults to null.
 */
data class AudioSaveProperties(
    val audio: MediaStoreData,
    val format: AudioFormat,
    val name: String? = null)
