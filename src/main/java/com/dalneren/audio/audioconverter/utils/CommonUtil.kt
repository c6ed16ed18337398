/*
 * Stateless Android helpers for the UI: checking whether a package is installed, building share
 * intents for content URIs or file paths, tinting the status bar from Compose, unwrapping a
 * Context to its Activity, and setting a URI as the default ringtone. The path-based shareFile
 * turns the file into a content URI through FileProvider and FileUtils.AUTHORITY, then delegates
 * to the URI overload, so both overloads build the same intent. setAsRingtone lets PermissionUtils
 * decide whether the system setting may be written.
 */
package com.dalneren.audio.audioconverter.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.content.FileProvider
import com.dalneren.audio.audioconverter.R
import java.io.File
import timber.log.Timber

/**
 * Classe utilitária
 */
object CommonUtil {

    const val PACKAGE_WHATSAPP = "com.whatsapp"

    const val PACKAGE_TELEGRAM = "org.telegram.messenger"

    const val PACKAGE_EXTRACT_AUDIO = "com.dalneren.audio.extrator"

    @Composable
    fun ChangeStatusBarColor(color: Color) {
        val view = LocalView.current
        SideEffect {
            val window = (view.context as Activity).window
            // SideEffect runs after every successful recomposition, so the comparison skips the
            // window write when the color already matches.
            if (window.statusBarColor != color.toArgb()) {
                window.statusBarColor = color.toArgb()
            }
        }
    }

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        // The NameNotFoundException thrown for an unknown package is the only case turned into
        // false; any other exception propagates to the caller.
        return try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun isWhatsAppInstalled(context: Context): Boolean {
        return isAppInstalled(context, PACKAGE_WHATSAPP)
    }

    fun isTelegramInstalled(context: Context): Boolean {
        return isAppInstalled(context, PACKAGE_TELEGRAM)
    }

    @Suppress("unused")
    fun isExtractAudioInstalled(context: Context): Boolean {
        return isAppInstalled(context, PACKAGE_EXTRACT_AUDIO)
    }

    fun shareFiles(context: Context, uris: List<Uri>): Intent {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND_MULTIPLE
        intent.type = "video/*"
        // The list is copied into an ArrayList because putParcelableArrayListExtra accepts only
        // that type.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        // These flags pass read and write access on the content URIs to whichever app receives the
        // intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return Intent.createChooser(intent, context.getString(R.string.share_with))
    }

    fun shareFile(context: Context, packageName: String? = null, uri: Uri?): Intent {
        val extension = FileUtils.getMimeType(context, uri)
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "video/" + (extension ?: "*")
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Without a package the chooser lets the user pick a target; with one, the intent goes
        // straight to that app and no chooser is shown.
        return if (packageName == null) {
            Intent.createChooser(intent, context.getString(R.string.share_with))
        } else {
            intent.setPackage(packageName)
            intent
        }
    }

    fun shareFile(context: Context, packageName: String? = null, absolutePath: String?): Intent {
        // A null path gives a null URI, which is still passed on as the EXTRA_STREAM extra.
        val file = if (absolutePath != null) File(absolutePath) else null
        val newUri = file?.let {
            FileProvider.getUriForFile(
                context,
                FileUtils.AUTHORITY,
                it
            )
        }
        return shareFile(context, packageName, newUri)
    }

    internal fun Context.findActivity(): Activity {
        var context = this
        // Walks the baseContext chain until an Activity turns up; reaching a context that is not a
        // ContextWrapper ends the loop and throws.
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        throw IllegalStateException("Permissions should be called in the context of an Activity")
    }

    fun setAsRingtone(
        context: Context,
        uri: Uri?,
        onRequestPermission: () -> Unit = {}
    ) {

        // With the permission missing, onRequestPermission is called only on API 23 and above; on
        // older versions nothing happens.
        if (PermissionUtils.checkSystemWritePermission(context)) {

            try {

                RingtoneManager.setActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.TYPE_RINGTONE,
                    uri
                )

                Toast
                    .makeText(
                        context,
                        R.string.ringtone_set_successfully,
                        Toast.LENGTH_SHORT
                    )
                    .show()
                Timber.i("Toque definido com sucesso")
            } catch (t: Throwable) {
                t.printStackTrace()
                Toast.makeText(context, R.string.unable_to_set_ringtone, Toast.LENGTH_SHORT).show()
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onRequestPermission()
        }
    }
}
