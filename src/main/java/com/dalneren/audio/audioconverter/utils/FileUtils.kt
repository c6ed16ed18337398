/*
 * Handles audio files through both MediaStore and the file system: deleting and renaming entries,
 * creating output entries, reading name, size and MIME type, turning an arbitrary Uri into a
 * MediaStoreData, extracting embedded artwork and caching a bitmap. Renaming runs in two steps:
 * renameFile moves the file on disk first, and only a non-empty new path lets updateMediaStore
 * rewrite the DATA and DISPLAY_NAME columns. getMediaStoreDataFromUri chooses a route by Uri kind:
 * a media Uri is queried as is, a document Uri is mapped through its document id, and any other
 * Uri is matched on its path. When no MediaStore Uri results, or the row is missing, it falls back
 * to copying the content into a cache temp file and reading the duration from that copy. Delete
 * and rename report permission problems through an IntentSender callback instead of throwing. The
 * object keeps no mutable state, so calls need no particular order.
 */
package com.dalneren.audio.audioconverter.utils

import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.smartexception.java.Exceptions
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.glide.MediaStoreDataSource

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import timber.log.Timber

object FileUtils {
    const val AUTHORITY = "com.dalneren.audio.audioconverter.provider"
    /**
     * Subfolder name used under Music for MediaStore output and under the external storage root
     * for the legacy File output.
     */
    const val FOLDER_APP_NAME = "AudioConverter"
    val separator: String = File.separator

    /**
     * onDelete gets true only when the item and its uri are both non-null and the resolver reports
     * at least one deleted row. A null item or uri gives false without any query. The function's
     * value is the Unit of the if expression.
     */
    fun delete(
        context: Context,
        mediaStoreData: MediaStoreData?,
        onPermissionRequired: (IntentSender) -> Unit = {},
        onDelete: (Boolean) -> Unit,
    ) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On Android 10 and newer, a RecoverableSecurityException hands the user-action
        // IntentSender to onPermissionRequired, and onDelete is not called in that case.
        try {
            val eliminado =
                mediaStoreData != null && mediaStoreData.uri != null && context.contentResolver.delete(
                    mediaStoreData.uri, null, null) >= 1
            Timber.i("Exckudo = $eliminado")
            onDelete(eliminado)
        } catch (exception: RecoverableSecurityException) {
            onPermissionRequired(exception.userAction.actionIntent.intentSender)
        }
    } else {
        val eliminado =
            mediaStoreData != null && mediaStoreData.uri != null && context.contentResolver.delete(
                mediaStoreData.uri, null, null) >= 1
        onDelete(eliminado)
    }

    /**
     * The new name keeps the current file's extension, so path /m/a.mp3 with newName "b" becomes
     * /m/b.mp3, while DISPLAY_NAME is stored as just "b". No callback reports success or failure
     * of the rename itself.
     */
    fun rename(
        context: Context,
        audio: MediaStoreData,
        newName: String,
        onPermissionRequired: (IntentSender) -> Unit = {},
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val renomeado = audio.path?.absolutePath?.let {
                    val file = File(it)
                    renameFile(file.absolutePath, "$newName.${file.extension}")
                }
                // A null result means the item had no path. An empty result means the file was not
                // renamed, so no row is updated in either case.
                if (renomeado != "" && renomeado != null) {
                    updateMediaStore(context, audio.uri, renomeado, newName)
                }
            } catch (exception: RecoverableSecurityException) {
                onPermissionRequired(exception.userAction.actionIntent.intentSender)
            }
        } else {
            val renomeado = audio.path?.absolutePath?.let {
                val file = File(it)
                renameFile(file.absolutePath, "$newName.${file.extension}")
            }
            if (renomeado != "" && renomeado != null) {
                updateMediaStore(context, audio.uri, renomeado, newName)
            }
        }
    }

    /**
     * uri must be non-null, because the !! throws otherwise. An UnsupportedOperationException is
     * logged and swallowed, and in that case the file on disk stays renamed while the row keeps
     * its old values.
     */
    private fun updateMediaStore(context: Context, uri: Uri?, newPath:String, newName: String) {
        try {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, newPath)
                put(MediaStore.MediaColumns.DISPLAY_NAME, newName)
            }
            context.contentResolver.update(uri!!, contentValues, null, null)
        } catch (e: UnsupportedOperationException) {
            e.printStackTrace()
            Timber.e("Ocorreu um erro ao atualizar o media store, provavelmente é um dispositivo com android antigo")
        }
    }

    /**
     * The new name is placed in the same directory as the old file. The result is "" when the old
     * file does not exist, a file already has the new name, or the rename fails.
     */
    private fun renameFile(oldFilePath: String, newFileName: String): String {
        var newPath: String = ""

        val oldFile = File(oldFilePath)
        if (oldFile.exists()) {
            val newFile = File("${oldFile.parentFile?.absolutePath}/$newFileName")
            // The existence check keeps renameTo from replacing a file that already has the target
            // name. A false from renameTo leaves newPath empty.
            if (!newFile.exists() && oldFile.renameTo(newFile)) {
                newPath = newFile.absolutePath
            }
        }
        return newPath
    }

    /**
     * Inserts a pending row into the external audio collection under Music/AudioConverter/.
     * DATE_ADDED is written in seconds and DATE_TAKEN in milliseconds. On Q and newer a failed
     * insert simply returns null.
     */
    fun createOutputAudioFile(context: Context, filename: String, mimeType: String): Uri? {
        // For Android 10+
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/$FOLDER_APP_NAME/")
        }

        val contentResolver = context.contentResolver
        var uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues)

        // Only below Q does a null insert fall back to a file Uri in the legacy folder. That
        // branch builds only the path and does not create the file.
        if (uri == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val file = createOutputAudioFile(filename) // Create file in public directory
            uri = Uri.fromFile(file)
        }

        return uri
    }

    /**
     * Creates a new file.
     *
     * @param filename the filename of the file
     * @return the created file
     */
    fun createOutputAudioFile(filename: String): File {
        // The folder is created with mkdirs when missing. The returned File is only a path, and
        // nothing is written to it here.
        val folder = File(Environment.getExternalStorageDirectory(), FOLDER_APP_NAME)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return File(folder, filename)
    }

    /**
     * Generates a filename, following a specific format
     */
    val generateFileName: String
        get() = "PWAC-" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())

    /**
     * Returns the display name cut at its first dot, so "song.remix.mp3" gives "song". If the
     * cursor has no row, the result is null.
     */
    fun getName(context: Context, uri: Uri?): String? {
        if (uri != null) {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    var displayName = it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    if(displayName.contains(".")) {
                        displayName = displayName.substring(0, displayName.indexOf("."))
                    }

                    if(displayName.contains(".")) {
                        displayName = displayName.substring(0, displayName.indexOf("."))
                    }

                    return displayName
                }
                return null
            }
            // Reached only when the query returns no cursor. nameWithoutExtension drops just the
            // last extension, so a path ending in a.b.mp3 gives "a.b".
            return uri.path?.let { File(it).nameWithoutExtension }
        }
        return null
    }

    /**
     * Returns 0 when the query yields no cursor or no rows.
     */
    fun getFileSize(context: Context, uri: Uri): Long {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                return cursor.getLong(sizeIndex)
            }
        }
        return 0L
    }

    /**
     * The resolver's type wins. Only when it is null, or the Uri is null, is the type guessed from
     * the extension in the Uri string, lowercased before the lookup.
     */
    fun getMimeType(context: Context, uri: Uri?): String? {
        var mimeType: String? = null
        mimeType = uri?.let { context.contentResolver.getType(it) }
        if (mimeType != null) {
            return mimeType
        }

        // If not found, try getting the MIME type from the file extension
        val extension: String? = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        }
        return mimeType
    }

    fun notifyGallery(context: Context, file: File) {
        // No MIME types are passed, and the completion callback ignores its path and uri
        // arguments.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null) { path, uri ->
        }
    }

    private fun convertToMediaStoreUri(context: Context, originalUri: Uri): Uri? {
        val projection = arrayOf(MediaStore.Audio.Media._ID)
        val selection = "${MediaStore.Audio.Media.DATA}=?"
        val selectionArgs = arrayOf(originalUri.path)

        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                val id = cursor.getLong(idColumn)
                return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
            }
        }
        return null

    }


    /**
     * A document id such as "audio:42" splits into type "audio" and id "42". The type picks the
     * image, video or audio collection, and any other type returns null.
     */
    private fun convertDocumentUriToMediaStoreUri(context: Context, uri: Uri): Uri? {
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            Timber.i("convertToMediaStoreUri DEU RUIM")
            return null
        }
        val docId = DocumentsContract.getDocumentId(uri)
        val split = docId.split(":").toTypedArray()
        Timber.i("convertToMediaStoreUri PASSOU AQUI")
        val type = split[0]
        var contentUri: Uri? = null
        when (type) {
            "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> {
            }
        }
        if (contentUri == null) return null
        val projection = arrayOf(MediaStore.Audio.Media._ID)
        // The query confirms that the id exists in the chosen collection before a content Uri such
        // as .../audio/media/42 is built.
        val selection = MediaStore.Audio.Media._ID + "=?"
        val selectionArgs = arrayOf(split[1])

        context.contentResolver.query(contentUri, projection, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                if (idColumn != -1) {
                    val id = cursor.getLong(idColumn)
                    Timber.i("convertToMediaStoreUri DEU CERTO")
                    return Uri.withAppendedPath(contentUri, id.toString())
                }
            }
        }
        Timber.i("convertToMediaStoreUri DEU RUIM")
        return null
    }

    private fun isMediaStoreUri(uri: Uri): Boolean {
        return "content".equals(uri.scheme, true) &&
               "media".equals(uri.authority, true)
    }

    fun getMediaStoreDataFromUri(context: Context, uri: Uri): MediaStoreData? {
        // A media Uri is used directly, a document Uri goes through its document id, and any other
        // Uri is matched by path.
        val mediaStoreUri: Uri? = if (!isMediaStoreUri(uri)) {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                convertDocumentUriToMediaStoreUri(context, uri)
            } else {
                convertToMediaStoreUri(context, uri)
            }
        } else {
            uri
        }

        return if (mediaStoreUri != null) {
            // Each column read below must be in MediaStoreDataSource.PROJECTION, since
            // getColumnIndexOrThrow throws otherwise.
            val dados = context.contentResolver.query(mediaStoreUri, MediaStoreDataSource.PROJECTION, null, null, null)
                ?.use { cursor ->
                    val idColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                    val dateModifiedColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                    val mimeTypeColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
                    val displayNameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                    val durationColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                    val dataColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)

                    if (cursor.moveToFirst()) {
                        val id = cursor.getLong(idColumn)
                        val mimeType = cursor.getString(mimeTypeColumn)
                        val dateModified: Long = cursor.getLong(dateModifiedColumn)
                        val displayName = cursor.getString(displayNameColumn)
                        val duration = cursor.getLong(durationColumn)
                        val data = cursor.getString(dataColumn)
                        // When DATA is null, both path and parent stay null.
                        val path = if(data != null) File(data).parent else null
                        val filePath = if(data != null) File(data) else null
                        val folderPath = if(path != null) File(path) else null


                        // The stored uri is the caller's original Uri, not the resolved MediaStore
                        // Uri.
                        MediaStoreData(
                            rowId = id,
                            uri = uri,
                            path = filePath,
                            mimeType = mimeType,
                            dateModified = dateModified,
                            duration = duration,
                            displayName = displayName,
                            parent = folderPath
                        )
                    } else {
                        // Handle the case where the MediaStore has no entry for the URI
                        getMediaDataFromOtherSources(context, uri)

                    }
                }
            // When the query returns no cursor, dados is null and no fallback is tried.
            dados
        } else {
            getMediaDataFromOtherSources(context, uri)
        }
    }

    /**
     * Copies the whole content into a cache temp file so MediaMetadataRetriever can read a local
     * path. That temp file becomes the returned path, and rowId is 0.
     */
    private fun getMediaDataFromOtherSources(context: Context, uri: Uri): MediaStoreData? {
        val mimeType = context.contentResolver.getType(uri) ?: ""
        // A type such as "audio/mpeg; codecs" is reduced to "audio/mpeg" for the extension lookup,
        // while the untrimmed type is what gets stored.
        val adjustedMimeType = mimeType.split(";")[0] // Usar a parte antes de ";" se estiver presente

        val filePath = FFmpegKitConfig.getSafParameter(context, uri, "r")
        val file = if(filePath != null) File(filePath) else null

        // The extension comes from the file built from the FFmpegKit SAF parameter when that is
        // non-null, otherwise from the MIME type. If neither gives one, it is empty.
        val extension = file?.extension ?: (MimeTypeMap.getSingleton().getExtensionFromMimeType(adjustedMimeType) ?: "")

        val tempFile = if (extension.isNotEmpty()) {
            // The temp file is created before the stream is opened, so it exists even when reading
            // fails.
            File.createTempFile("temp_media_file", ".$extension", context.cacheDir)
        } else {
            File.createTempFile("temp_media_file", null, context.cacheDir)
        }

        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            inputStream?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }

                val retriever = android.media.MediaMetadataRetriever().apply {
                    setDataSource(tempFile.absolutePath)
                }

                // Duration is 0 when the metadata key is missing or not a number.
                val duration = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                retriever.release()

                MediaStoreData(
                    rowId = 0L, // ID não disponível para outras fontes
                    uri = uri,
                    path = tempFile,
                    mimeType = mimeType,
                    duration = duration
                )
            } ?: run {
                // A null input stream yields null. deleteOnExit only schedules deletion at process
                // exit, so the copy stays in the cache until then.
                tempFile.deleteOnExit()
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            tempFile.deleteOnExit()
            null
        } finally {
            // This also runs on success, so the returned path points to a file that will be
            // deleted when the process exits.
            tempFile.deleteOnExit()
        }
    }

    private fun getNameFromUri(context: Context, uri: Uri): String? {
        // Any Throwable from the query is logged with its stack trace, and the result is null.
        return try {
            context.contentResolver.query(uri, null, null, null, null).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                } else {
                    null
                }
            }
        } catch (e: Throwable) {
            Timber.e(
                "Failed to get %s column for %s.%s",
                OpenableColumns.DISPLAY_NAME, uri.toString(), Exceptions.getStackTraceString(e)
            )
            null
        }
    }

    /**
     * Emits at most one value: a bitmap decoded with inSampleSize 2, which halves width and height
     * so a 1000x1000 cover becomes 500x500, or null when there is no embedded picture. On an
     * exception nothing is emitted. The flow stays open until the collector cancels, and
     * awaitClose then releases the retriever.
     */
    fun getEmbeddedPicture(context: Context, uri: Uri?): Flow<Bitmap?> = callbackFlow {
        val mmr = android.media.MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            val imageBytes = mmr.embeddedPicture

            val options = BitmapFactory.Options().apply {
                inSampleSize = 2
            }


            mmr.release()

            mmr.release()

            // trySend's result is ignored, so a value that cannot be delivered is dropped.
            trySend(imageBytes?.let {
                BitmapFactory.decodeByteArray(
                    imageBytes, 0, imageBytes.size, options)
            })

        } catch (e: Throwable) {
            e.printStackTrace()
        }

        awaitClose {
            mmr.release()
        }
    }

    fun saveBitmapToCache(context: Context, bitmap: Bitmap?): String? {
        val cacheDir = context.cacheDir
        // Every call writes to the same album_art.jpeg, replacing the previous image.
        val file = File(cacheDir, "album_art.jpeg") // Defina o nome e formato do arquivo

        if(bitmap != null) {
            try {
                // The bitmap is written as JPEG at quality 100. The path is returned only when
                // writing succeeds, and an IOException leads to null.
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }

                return file.absolutePath
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } else {
            return null
        }


        return null
    }

}
