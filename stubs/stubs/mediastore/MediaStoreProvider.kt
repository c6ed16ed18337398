// A stand-in for the phone's MediaStore, used under Robolectric: a ContentProvider for the
// authority "media" that serves the audio files of a real folder. Durations are read with
// Debian's ffprobe.
@file:Suppress("DEPRECATION") // MediaColumns.DATA is deprecated on the phone, yet the app reads it.

package stubs.mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

/**
 * Serves `content://media/external/audio/media` and its items `.../media/<id>` from the audio
 * files found under [root], rescanned on every call, plus the files made by [insert].
 *
 * Registered as the phone would provide it (verified under Robolectric 4.18.1, SDK 35):
 * `MediaStoreProvider.root = folder; Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")`.
 * Closing a descriptor that [openFile] handed out for writing notifies a change of its item.
 * Closing the streams that [openFile] hands out needs `--add-opens=java.base/java.io=ALL-UNNAMED` on JDK 17.
 */
class MediaStoreProvider : ContentProvider() {

    companion object {
        /** The folder that plays the phone's shared storage; set it before registering the provider. */
        @JvmStatic @Volatile var root: File = File(System.getProperty("java.io.tmpdir"), "mediastore")

        /** What a scan takes for audio, by file extension. */
        val AUDIO_EXTENSIONS = setOf(
            "mp3", "wav", "ogg", "oga", "flac", "m4a", "aac", "opus", "ac3", "amr", "wma", "aif", "aiff", "mka",
        )

        private val COLUMNS = arrayOf(
            Media._ID, Media.DISPLAY_NAME, Media.TITLE, Media.DATA, Media.MIME_TYPE, Media.SIZE, Media.DURATION,
            Media.DATE_ADDED, Media.DATE_MODIFIED, Media.DATE_TAKEN, Media.RELATIVE_PATH,
        )

        private val FALLBACK_MIME_TYPES = mapOf(
            "mp3" to "audio/mpeg", "wav" to "audio/x-wav", "ogg" to "audio/ogg", "oga" to "audio/ogg",
            "opus" to "audio/ogg", "flac" to "audio/flac", "m4a" to "audio/mp4", "aac" to "audio/aac",
            "ac3" to "audio/ac3", "amr" to "audio/amr", "wma" to "audio/x-ms-wma", "aif" to "audio/x-aiff",
            "aiff" to "audio/x-aiff", "mka" to "audio/x-matroska",
        )

        private const val COLLECTION = 1
        private const val ITEM = 2
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI("media", "*/audio/media", COLLECTION)
            addURI("media", "*/audio/media/#", ITEM)
        }

        /** Durations in ms, by path, last modification and length. */
        private val durations = ConcurrentHashMap<String, Long>()

        /** The duration of [file] in ms as ffprobe reads it; 0 for an empty or unreadable file. */
        fun durationMs(file: File): Long {
            if (file.length() == 0L) return 0
            return durations.getOrPut("${file.absolutePath}|${file.lastModified()}|${file.length()}") {
                probe(file)
            }
        }

        private fun probe(file: File): Long = try {
            val process = ProcessBuilder(
                "ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.absolutePath,
            ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText() // ends when ffprobe does
            process.waitFor(30, TimeUnit.SECONDS)
            output.trim().toDoubleOrNull()?.let { (it * 1000).roundToLong() } ?: 0 // "N/A" or nothing: 0
        } catch (e: Exception) {
            0
        }

        fun mimeTypeOf(extension: String): String = extension.lowercase().let {
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) ?: FALLBACK_MIME_TYPES[it] ?: "application/octet-stream"
        }

        private fun extensionOf(mimeType: String): String? =
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                ?: FALLBACK_MIME_TYPES.entries.firstOrNull { it.value == mimeType }?.key

        private fun itemUri(id: Long): Uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id)
    }

    /** What insert or update said about a row, beyond what the file itself tells. */
    private data class Meta(val mimeType: String?, val dateAdded: Long?, val dateTaken: Long?)

    private class Row(val id: Long, val file: File)

    private val ids = LinkedHashMap<String, Long>()
    private val metas = HashMap<Long, Meta>()
    private var nextId = 1L

    override fun onCreate() = true

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
    ): Cursor {
        val columns = projection ?: COLUMNS
        columns.firstOrNull { it !in COLUMNS }?.let { throw IllegalArgumentException("Invalid column $it") }
        val rows = select(uri, selection, selectionArgs).filter { it.file.isFile }
        val sorted = if (sortOrder?.trim()?.replace(Regex("\\s+"), " ").equals("date_modified DESC", true)) {
            rows.sortedWith(compareByDescending<Row> { it.file.lastModified() / 1000 }.thenByDescending { it.id })
        } else {
            rows.sortedBy { it.id }
        }
        val cursor = MatrixCursor(columns)
        for (row in sorted) cursor.addRow(columns.map { valueOf(row, it) })
        context?.let { cursor.setNotificationUri(it.contentResolver, uri) }
        return cursor
    }

    @Synchronized
    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        COLLECTION -> "vnd.android.cursor.dir/audio"
        ITEM -> select(uri, null, null).firstOrNull()?.let { mimeTypeOf(it) }
        else -> null
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(matcher.match(uri) == COLLECTION) { "Cannot insert into $uri" }
        val mimeType = values?.getAsString(Media.MIME_TYPE)
        var name = values?.getAsString(Media.DISPLAY_NAME) ?: "audio"
        if (File(name).extension.isEmpty()) mimeType?.let(::extensionOf)?.let { name = "$name.$it" }
        val dir = File(root.absoluteFile, values?.getAsString(Media.RELATIVE_PATH) ?: "Music/")
        dir.mkdirs()
        scan()
        val file = freeFile(dir, name)
        file.createNewFile()
        val id = idOf(file)
        metas[id] = Meta(mimeType, values?.getAsLong(Media.DATE_ADDED), values?.getAsLong(Media.DATE_TAKEN))
        return itemUri(id).also(::notifyChange)
    }

    /**
     * Takes a new `_data` (the caller has already moved the file there) or, without one, a new
     * `_display_name`, which renames the file; either way the file keeps its extension.
     */
    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val rows = select(uri, selection, selectionArgs)
        for (row in rows) {
            val newPath = values?.getAsString(Media.DATA)
            val newName = values?.getAsString(Media.DISPLAY_NAME)
            val file = when {
                newPath != null -> File(newPath).absoluteFile
                newName != null -> File(row.file.parentFile, withExtension(newName, row.file.extension))
                    .also { row.file.renameTo(it) }
                else -> row.file
            }
            if (file != row.file) {
                ids.remove(row.file.absolutePath)
                ids[file.absolutePath] = row.id
            }
            values?.getAsString(Media.MIME_TYPE)?.let {
                metas[row.id] = (metas[row.id] ?: Meta(null, null, null)).copy(mimeType = it)
            }
            notifyChange(itemUri(row.id))
        }
        return rows.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val rows = select(uri, selection, selectionArgs)
        for (row in rows) {
            row.file.delete()
            ids.remove(row.file.absolutePath)
            metas.remove(row.id)
            notifyChange(itemUri(row.id))
        }
        return rows.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = synchronized(this) {
            if (matcher.match(uri) == ITEM) select(uri, null, null).firstOrNull() else null
        } ?: throw FileNotFoundException("No audio item at $uri")
        val fileMode = ParcelFileDescriptor.parseMode(mode)
        if ('w' !in mode) return ParcelFileDescriptor.open(row.file, fileMode)
        // As the phone rescans a file written through MediaStore once its descriptor is closed.
        return ParcelFileDescriptor.open(row.file, fileMode, Handler(Looper.getMainLooper())) { notifyChange(itemUri(row.id)) }
    }

    /** Gives an id to each audio file under [root] that has none yet. */
    private fun scan() {
        root.absoluteFile.walkTopDown()
            .filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }
            .sortedBy { it.path }
            .forEach { idOf(it) }
    }

    /** Every known row, files missing from disk included, after a rescan of [root]; then narrowed. */
    private fun select(uri: Uri, selection: String?, args: Array<String>?): List<Row> {
        scan()
        val rows = ids.map { (path, id) -> Row(id, File(path)) }
        val byUri = when (matcher.match(uri)) {
            COLLECTION -> rows
            ITEM -> rows.filter { it.id == ContentUris.parseId(uri) }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        val where = selection?.replace(" ", "")
        if (where.isNullOrEmpty()) return byUri
        val arg = args?.singleOrNull() ?: throw IllegalArgumentException("$selection needs one argument")
        return when (where) {
            "${Media._ID}=?" -> byUri.filter { it.id.toString() == arg }
            "${Media.DATA}=?" -> byUri.filter { it.file.absolutePath == File(arg).absolutePath }
            else -> throw UnsupportedOperationException("The MediaStore stand-in does not parse: $selection")
        }
    }

    private fun valueOf(row: Row, column: String): Any? {
        val file = row.file
        val meta = metas[row.id]
        return when (column) {
            Media._ID -> row.id
            Media.DISPLAY_NAME -> file.name
            Media.TITLE -> file.nameWithoutExtension
            Media.DATA -> file.absolutePath
            Media.MIME_TYPE -> mimeTypeOf(row)
            Media.SIZE -> file.length()
            Media.DURATION -> durationMs(file)
            Media.DATE_ADDED -> meta?.dateAdded ?: (file.lastModified() / 1000)
            Media.DATE_MODIFIED -> file.lastModified() / 1000
            Media.DATE_TAKEN -> meta?.dateTaken ?: file.lastModified()
            Media.RELATIVE_PATH -> file.parentFile?.relativeToOrNull(root.absoluteFile)?.path?.let {
                if (it.isEmpty()) "" else "$it/"
            }
            else -> throw IllegalArgumentException("Invalid column $column")
        }
    }

    private fun mimeTypeOf(row: Row) = metas[row.id]?.mimeType ?: mimeTypeOf(row.file.extension)

    private fun idOf(file: File): Long = ids.getOrPut(file.absolutePath) { nextId++ }

    /** [name] in [dir], or "name (1).ext", "name (2).ext"... when taken, as the phone does. */
    private fun freeFile(dir: File, name: String): File {
        val base = File(name).nameWithoutExtension
        val ext = File(name).extension.let { if (it.isEmpty()) "" else ".$it" }
        var file = File(dir, name)
        var n = 1
        while (file.exists()) file = File(dir, "$base (${n++})$ext")
        return file
    }

    private fun withExtension(name: String, extension: String) =
        if (extension.isEmpty() || name.endsWith(".$extension", ignoreCase = true)) name else "$name.$extension"

    private fun notifyChange(uri: Uri) = context?.contentResolver?.notifyChange(uri, null)
}
