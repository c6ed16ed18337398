/*
 * Bundles an audio item, its target format and an optional output name so they can be passed as
 * one Parcelable.
 */
package com.dalneren.audio.audioconverter.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AudioSaveProperties(
    val audio: MediaStoreData,
    val format: AudioFormat,
    val name: String? = null): Parcelable
