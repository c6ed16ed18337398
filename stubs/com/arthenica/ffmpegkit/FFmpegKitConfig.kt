// Stand-in for FFmpegKit (com.arthenica.ffmpegkit) that runs Debian's /usr/bin/ffmpeg.
// SAF parameters: Uris are handed out as "saf:<n>.<ext>" tokens and mapped to temp files when a
// command runs (see FFmpegKit.kt).
package com.arthenica.ffmpegkit

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object FFmpegKitConfig {
    internal class SafEntry(val context: Context, val uri: Uri, val mode: String, val extension: String) {
        val isRead get() = mode.contains('r')
        val isWrite get() = !isRead
    }

    private val nextId = AtomicInteger(0)
    internal val safEntries = ConcurrentHashMap<Int, SafEntry>()
    internal val safToken = Regex("saf:(\\d+)(\\.[A-Za-z0-9]+)?")

    @JvmStatic
    fun getSafParameterForRead(context: Context, uri: Uri?): String = getSafParameter(context, uri, "r") ?: ""

    @JvmStatic
    fun getSafParameterForWrite(context: Context, uri: Uri?): String = getSafParameter(context, uri, "w") ?: ""

    /** Returns `saf:<n>.<ext>` (or `saf:<n>` when no extension is known) for [uri], or null for a null Uri. */
    @JvmStatic
    fun getSafParameter(context: Context, uri: Uri?, openMode: String): String? {
        if (uri == null) return null
        val ext = extensionOf(context, uri)
        val n = nextId.incrementAndGet()
        safEntries[n] = SafEntry(context, uri, openMode, ext)
        return if (ext.isEmpty()) "saf:$n" else "saf:$n.$ext"
    }

    private fun extensionOf(context: Context, uri: Uri): String {
        val resolver = context.contentResolver
        val displayName = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull()
        val fromName = displayName?.substringAfterLast('.', "").orEmpty()
        val fromPath = uri.lastPathSegment?.substringAfterLast('.', "").orEmpty()
        val fromMime = runCatching {
            resolver.getType(uri)?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        }.getOrNull().orEmpty()
        return listOf(fromName, fromPath, fromMime).firstOrNull { it.matches(Regex("[A-Za-z0-9]+")) } ?: ""
    }
}
