/*
 * Click action for the conversion flow. It stores OPTION_CONVERSION in accessRequest, then calls
 * onOpenAudioList when read/write file permission is already granted. Without that permission, it
 * launches the READ_WRITE_FILES_PERMISSIONS request the first time. It raises
 * showRequestPermissionDialog when the manager says the permission was already asked.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.utils.PermissionUtils
import com.dalneren.audio.audioconverter.utils.RequestPermissionManager

private class HomeScreenOpenAudioList(private val context: Context, private val onOpenAudioList: () -> Unit,
                                      private val requestPermissionManager: RequestPermissionManager,
                                      private val launcherStoragePermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
                                      private val accessRequest: MutableIntState,
                                      private val showRequestPermissionDialog: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        accessRequest.intValue = OPTION_CONVERSION
        if (PermissionUtils.hasReadWritePermission(context)) {
            onOpenAudioList()
        } else {
            // This passes the same key as the My Creations action, so both buttons consult one
            // record of whether the permission was asked.
            if(!requestPermissionManager.alreadyAskedPermission(RequestPermissionManager.DENIED_REQUEST_AUDIO_COUNT_KEY)){
                launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
            } else {
                showRequestPermissionDialog.value = true
            }
        }
    }
}
