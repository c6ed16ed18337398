/*
 * Collects standalone helpers for an audio app: finding a file extension for a content Uri,
 * formatting millisecond and byte counts as display text, toggling play and pause on a Media3
 * player, building a Glide cache signature from media store data, and reading Parcelable extras on
 * old and new API levels. The helpers share no state. Only the player helpers change anything, and
 * they do it in a fixed order: prepare or seek first, then play.
 */
package com.dalneren.audio.audioconverter.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.webkit.MimeTypeMap
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bumptech.glide.signature.MediaStoreSignature
import com.google.common.base.CharMatcher
import com.dalneren.audio.audioconverter.data.MediaStoreData
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

fun getExtensionFromUri(context: Context, uri: Uri): String? {
    val extension: String?
    val cr = context.contentResolver
    val mime = MimeTypeMap.getSingleton()
    val mimeType = cr.getType(uri)
    extension = if (mimeType != null) {
        mime.getExtensionFromMimeType(mimeType)
    } else {
        //this is a work around if no file type is registered with the content resolver.
        val uriString = uri.toString()
        val dotIndex = uriString.lastIndexOf(".")
        if (dotIndex != -1) uriString.substring(dotIndex + 1) else null
    }
    return extension
}


val Number.toStringTime: String
    get() {
        val stringBuilder = StringBuilder()
        val formatter = Formatter(stringBuilder, Locale.getDefault())
        var timeMs = this.toLong()
        // An unknown duration shows as 00:00 instead of a huge negative time.
        if (timeMs == C.TIME_UNSET) {
            timeMs = 0
        }
        val prefix = if (timeMs < 0) "-" else ""
        // Adding 500 before dividing rounds to the nearest second, so 1499 ms gives 1 s and 1500
        // ms gives 2 s.
        val totalSeconds = (Math.abs(timeMs) + 500) / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        stringBuilder.setLength(0)
        // Hours appear only when nonzero: 3,725,000 ms gives "1:02:05" and 65,000 ms gives
        // "01:05".
        return (if (hours > 0) formatter.format("%s%d:%02d:%02d", prefix, hours, minutes, seconds) else formatter.format("%s%02d:%02d", prefix, minutes, seconds)).toString()
    }

/**
 * Percent signs become '|' before encoding, and decodedUri turns them back before parsing, so the
 * pair round-trips only Uris whose text has no '|' of its own.
 */
val Uri.encodedUri: String get() = Uri.encode(this.toString().replace('%', '|'))
val String.decodedUri: Uri get() = Uri.parse(this.replace('|', '%'))

val Long.toHHMMSS: String
    get() {
        val rules = CharMatcher.`is`('0')
        val nanos = TimeUnit.MILLISECONDS.toNanos(this)
        val secs = TimeUnit.MILLISECONDS.toSeconds(this)
        // nano is the sub-second remainder, in nanoseconds.
        val nano = nanos - TimeUnit.SECONDS.toNanos(secs)
        val min = TimeUnit.SECONDS.toMinutes(secs)
        val second = secs - TimeUnit.MINUTES.toSeconds(min)
        val hours = TimeUnit.MINUTES.toHours(min)
        val minute = min - TimeUnit.HOURS.toMinutes(hours)
        // Whole seconds print as HH:MM:SS. Otherwise nine nanosecond digits are added and trailing
        // zeros are trimmed, so 1500 ms becomes "00:00:01.500000000" and then "00:00:01.5".
        return if (nano == 0L) {
            String.format("%02d:%02d:%02d", hours, minute, second)
        } else rules.trimTrailingFrom(
            String.format(
                "%02d:%02d:%02d.%09d",
                hours,
                minute,
                second,
                nano
            )
        )
    }

/**
 * Divides by 1024 at most twice, truncating each time, so MB is the largest unit and values under
 * 1024 get no suffix. For example, 2,000,000,000 gives 1907 and then "1,907MB".
 */
val Long.toSize: String
    get() {
        var data = this
        var type: String? = null
        if (data >= 1024) {
            data /= 1024L
            if (data >= 1024) {
                data /= 1024L
                type = "MB"
            } else {
                type = "KB"
            }
        }
        val output: StringBuilder = StringBuilder(data.toString())
        var i = output.length - 3
        // Inserts a comma every three digits counting from the right, so "1907" becomes "1,907".
        while (i > 0) {
            output.insert(i, ',')
            i -= 3
        }
        if (type != null) output.append(type)
        return output.toString()
    }

/**
 * This is the exact negation of the play condition in dispatchPlayPause, so the button shown and
 * the action taken always agree.
 */
fun ExoPlayer.shouldShowPauseButton(): Boolean =
    (playbackState != Player.STATE_ENDED
            && playbackState != Player.STATE_IDLE
            && playWhenReady)

fun Player.dispatchPlayPause() {
    if (playbackState == Player.STATE_IDLE
        || playbackState == Player.STATE_ENDED
        || !playWhenReady
    ) {
        dispatchPlay()
    } else {
        dispatchPause()
    }
}

fun Player.dispatchPlay() {
    // If the player is in the idle state prepare first.
    // If the player is in the ended state then seek to the default position.
            when (playbackState) {
        Player.STATE_IDLE -> {
            prepare()
        }
        Player.STATE_ENDED -> {
            seekTo(currentMediaItemIndex, C.TIME_UNSET)
        }
    }
    // Runs after either branch, so an idle player is prepared and an ended one rewound before it
    // starts.
    play()
}

private fun Player.dispatchPause() {
    pause()
}

fun MediaStoreData.signature(): MediaStoreSignature {
    // Orientation is fixed at 0, so a cached image for an item is invalidated only when its MIME
    // type or date modified changes.
    return MediaStoreSignature(mimeType, dateModified, 0)
}


/**
 * API 33 and later use the type-checked overload with T's class; earlier levels use the untyped
 * overload.
 */
inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getParcelableExtra(key, T::class.java)
        else
            getParcelableExtra(key)
    }

inline fun <reified T : Parcelable> Intent.parcelableArrayList(key: String): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        getParcelableArrayListExtra(key, T::class.java)
    else
        getParcelableArrayListExtra(key)
}

/**
 * Unlike toStringTime, this truncates instead of rounding, so 59,999 ms gives "00:59". Hours are
 * shown, zero-padded, only when positive.
 */
val Long.toTimer: String
    get() {
        val time: String

        val hours = TimeUnit.MILLISECONDS.toHours(this)
        val minutes = (TimeUnit.MILLISECONDS.toMinutes(this)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(this)))
        val seconds = (TimeUnit.MILLISECONDS.toSeconds(this)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(this)))

        if (hours != 0L && hours > 0) {
            time = String.format(
                    Locale.getDefault(),
                    "%02d:%02d:%02d",
                    hours,
                    minutes,
                    seconds
            )
        } else {
            time = String.format(
                    Locale.getDefault(),
                    "%02d:%02d",
                    minutes,
                    seconds
            )
        }
        return time
    }

val Double.toKb: String
    get() {
        // Uses decimal thousands and rounds, so 128,000.0 gives "128k" and 1,499.0 gives "1k".
        val kb = (this / 1000).roundToLong()
        return "${kb}k"
    }
