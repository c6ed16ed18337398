/*
 * Streams the device's audio files as a list of folders, taken from MediaStore. loadFolders opens
 * a callbackFlow that registers a ContentObserver on the audio collection. It sends one query
 * result at once and another after every change, and unregisters the observer when collection
 * stops. query reads rows newest-modified first and groups them by parent directory. It returns an
 * all-audio Folder (id 0, null name) followed by one Folder per directory. query asserts it is off
 * the main thread, so the flow must be collected on a background dispatcher.
 */
package com.dalneren.audio.audioconverter.glide

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import com.bumptech.glide.util.Preconditions
import com.bumptech.glide.util.Util
import com.dalneren.audio.audioconverter.data.Folder
import com.dalneren.audio.audioconverter.data.MediaStoreData
import java.io.File
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

class MediaStoreDataSource(private val context: Context) {
    fun loadFolders(): Flow<List<Folder>> = callbackFlow {
        val handler = Handler(Looper.getMainLooper())
        // onChange arrives on the main looper, so query is not called there; launch runs it in the
        // producer scope, on the collector's dispatcher. trySend fails rather than suspending when
        // the buffer is full.
        val contentObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                launch {
                    trySend(query())
                }
            }
        }
        // notifyForDescendants=true makes changes to single item URIs under the collection also
        // trigger a re-query.
        context.contentResolver.registerContentObserver(
            /* uri = */ MEDIA_STORE_FILE_URI,
            /* notifyForDescendants = */ true,
            /* observer = */ contentObserver
        )

        // The initial emission gives collectors the current state without waiting for a change.
        trySend(query())

        // awaitClose keeps the producer alive until the collector cancels, and unregistering here
        // stops the observer from outliving the flow.
        awaitClose {
            context.contentResolver.unregisterContentObserver(contentObserver)
        }
    }

    private fun query(): List<Folder> {
        Preconditions.checkArgument(Util.isOnBackgroundThread(), "Can only query from a background thread")
        val folders = mutableListOf<Folder>()

        var selection: String? = null
        // Below Q the Files collection holds every media type, so rows are limited to audio; on Q
        // and later the audio collection URI needs no filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO}"
        }

        // A null cursor yields an empty list, without even the all-audio folder.
        val cursor = context.contentResolver.query(
            /* uri = */ MEDIA_STORE_FILE_URI,
            /* projection = */ PROJECTION,
            /* selection = */ selection,
            /* selectionArgs = */ null,
            /* sortOrder = */ "${MediaStore.MediaColumns.DATE_MODIFIED} DESC"
        ) ?: return folders

        cursor.use {
            val folderToMediaStoreData = mutableMapOf<String, MutableList<MediaStoreData>>()
            // mutableSetOf keeps insertion order, so with DESC sorting, folders come out ordered
            // by their newest audio.
            val folderNames = mutableSetOf<String>()
            val mediaStoreDataList = mutableListOf<MediaStoreData>()

            val columnId = it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val columnDateModified = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            val columnMimeType = it.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val columnDisplayName = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val columnDuration = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)
            val columnData = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)

            while (it.moveToNext()) {
                val id = it.getLong(columnId)
                val mimeType = it.getString(columnMimeType)
                val dateModified = it.getLong(columnDateModified)
                val displayName = it.getString(columnDisplayName)
                val duration = it.getLong(columnDuration)
                val data = it.getString(columnData)
                val uri = Uri.withAppendedPath(MEDIA_STORE_FILE_URI, id.toString())
                // For example, a DATA of "/music/rock/a.mp3" gives the folder "/music/rock", whose
                // Folder name becomes "rock"; rows with no parent are skipped.
                val folderPath = File(data).parent

                if (folderPath == null || folderPath.isEmpty()) continue

                folderNames += folderPath

                if (!folderToMediaStoreData.containsKey(folderPath)) {
                    folderToMediaStoreData[folderPath] = mutableListOf()
                }

                val mediaStoreData = MediaStoreData(
                    rowId = id,
                    uri = uri,
                    path = File(data),
                    parent = File(folderPath),
                    mimeType = mimeType,
                    dateModified = dateModified,
                    duration = duration,
                    displayName = displayName
                )

                mediaStoreDataList.add(mediaStoreData)
                folderToMediaStoreData[folderPath]?.add(mediaStoreData)
            }

            // This entry holds every row in date order; its thumbnail is the newest item's URI, or
            // null when nothing matched.
            folders += Folder(thumbnail = mediaStoreDataList.firstOrNull()?.uri, id = 0, name = null, total = mediaStoreDataList.size, audios = mediaStoreDataList)

            folderNames.forEach { folderName ->
                val folderFile = File(folderName)
                // Each name in folderNames was added alongside at least one item, so first() below
                // has an element.
                val mediaStoreDataList = folderToMediaStoreData[folderName]?.toList() ?: listOf()

                folders += Folder(
                    thumbnail = mediaStoreDataList.first().uri,
                    id = folderName.hashCode(),
                    name = folderFile.name,
                    total = mediaStoreDataList.size,
                    audios = mediaStoreDataList,
                    path = folderName
                )
            }
        }

        return folders
    }

    companion object {
        /**
         * On Q and later the audio-only collection is used; older versions query Files with the
         * MEDIA_TYPE selection in query.
         */
        val MEDIA_STORE_FILE_URI = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        }

        /**
         * DATA is required because folder grouping and the File fields are built from it.
         */
        val PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.DATA
        )
    }
}
