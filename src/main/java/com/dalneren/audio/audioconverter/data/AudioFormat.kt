/*
 * Defines the fixed set of audio output formats: each pairs a display title with a MIME type, an
 * encoder codec name and a description string resource. The companion object keeps eight instances
 * in a list and looks one up from an extension by title.
 */
package com.dalneren.audio.audioconverter.data

import android.os.Parcelable
import androidx.annotation.StringRes
import com.dalneren.audio.audioconverter.R
import kotlinx.parcelize.Parcelize

@Parcelize
class AudioFormat(
    val title: String,
    val mimeType: String,
    val codec: String,
    @StringRes val desciptionResId: Int
): Parcelable {
    override fun equals(other: Any?): Boolean {
        // Equality compares only title. A null or a non-AudioFormat argument makes the safe cast
        // yield null, which never equals the non-null title.
        return (other as? AudioFormat)?.title == title
    }
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + codec.hashCode()
        result = 31 * result + desciptionResId
        return result
    }

    companion object {
        val MP3 = AudioFormat("MP3", "audio/mpeg", "libmp3lame",
            R.string.description_audio_mp3
        )
        private val AAC = AudioFormat("AAC", "audio/aac",  "aac",
            R.string.description_audio_aac
        )
        private val OGG = AudioFormat("OGG", "audio/ogg", "libvorbis",
            R.string.description_audio_ogg
        )
        private val FLAC = AudioFormat("FLAC", "audio/flac", "flac",
            R.string.description_audio_flac
        )
        private val WAV = AudioFormat("WAV", "audio/wav", "pcm_s16le",
            R.string.description_audio_wav
        )
        private val OPUS = AudioFormat("OPUS", "audio/opus", "libopus",
            R.string.description_audio_opus
        )
        val AC3 = AudioFormat("AC3", "audio/ac3", "ac3",
            R.string.description_audio_ac3
        )
        /**
         * M4A uses the same aac codec as AAC. It differs only in title, MIME type and description.
         */
        private val M4A = AudioFormat("M4A", "audio/mp4", "aac",
            R.string.description_audio_m4a
        )
        val list = listOf(MP3, AAC, OGG, FLAC, WAV, OPUS, AC3, M4A)
        /**
         * The title match ignores case, so "mp3" finds MP3. A null or unknown extension returns
         * null.
         */
        fun get(extension: String?): AudioFormat? {
            return list.firstOrNull { it.title.equals(extension, true) }
        }
    }
}
