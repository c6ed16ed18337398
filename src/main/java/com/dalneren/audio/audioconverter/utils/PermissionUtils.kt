/*
 * Picks the storage and media permission names that suit the running API level and checks whether
 * they are granted. The values are computed once, when the object is first used.
 * hasReadWritePermission checks only READ_AUDIO_PERMISSION, so read access to audio is treated as
 * read-write access. A separate check reports whether the app may change system settings.
 */
package com.dalneren.audio.audioconverter.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat

object PermissionUtils {

    /**
     * API 33 and later need only READ_MEDIA_AUDIO, API 29 to 32 need read storage, and older
     * levels request both write and read.
     */
    val READ_WRITE_FILES_PERMISSIONS: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
    } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
    }

    const val WRITE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE

    fun hasPermission(context: Context, permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun hasReadWritePermission(context: Context): Boolean {
        var hasPermission = true
        // Below API 23 the check is skipped and true is returned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            hasPermission = hasPermission(context, READ_AUDIO_PERMISSION)
        }
        return hasPermission
    }

    val READ_AUDIO_PERMISSION: String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            Manifest.permission.READ_MEDIA_AUDIO
        }

    val READ_VIDEOS_PERMISSION: String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below API 29 the write permission is chosen for video access.
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            }
        } else Manifest.permission.READ_MEDIA_VIDEO


    fun checkSystemWritePermission(context: Context): Boolean {
        var retVal = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite exists only from API 23; earlier levels return true.
            retVal = Settings.System.canWrite(context)
        }
        return retVal
    }
}
