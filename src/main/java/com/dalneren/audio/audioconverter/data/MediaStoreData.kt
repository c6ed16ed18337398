/*
 * Describes one media file by row id, content Uri, optional file and parent, MIME type,
 * modification time and duration, and can be parcelled.
 */
package com.dalneren.audio.audioconverter.data

import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize
import java.io.File

/**
 * Holds information of a media file
 */
@Parcelize
data class MediaStoreData
(val rowId: Long, val uri: Uri, val path: File?, val mimeType: String? = null, val dateModified: Long = 0L,
 val duration: Long, val displayName: String? = null, val parent: File? = null) : Parcelable {

    // Not parcelled, not in equals, and not kept by copy(), so it is null on any rebuilt instance.
    @IgnoredOnParcel
    var albumBitmap: Bitmap? = null
}
