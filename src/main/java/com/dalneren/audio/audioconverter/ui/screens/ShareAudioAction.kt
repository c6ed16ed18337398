package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.utils.CommonUtil

/**
 * Closes the dropdown and launches a share intent for [audio].
 */
internal class ShareAudioAction(
    private val context: Context,
    private val audio: MediaStoreData,
    private val launcherIntent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val expandedDropdownMenu: MutableState<Boolean>
) : () -> Unit {
    /** Closes the dropdown and opens a share-file intent for [audio] via [launcherIntent]. */
    override fun invoke() {
        expandedDropdownMenu.value = false
        // audio.path may be null, and then a null absolutePath is passed to shareFile.
        val intent = CommonUtil.shareFile(context, absolutePath = audio.path?.absolutePath)
        // Launched through the result launcher, so the result of the share screen is delivered to
        // that launcher's callback.
        launcherIntent.launch(intent)
    }
}
