/*
 * Groups audio items under one folder; total is mutable after construction.
 */
package com.dalneren.audio.audioconverter.data

import android.net.Uri

data class Folder(
    val id: Int, val name: String?, val thumbnail: Uri?, var total: Int, val audios: List<MediaStoreData>, val path: String? = null)
