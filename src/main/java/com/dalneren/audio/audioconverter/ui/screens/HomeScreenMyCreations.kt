/*
 * Click action for My Creations, gated on storage permission. It stores OPTION_MY_CREATIONS in the
 * shared accessRequest state, then opens the screen at once when read/write permission is held.
 * Without that permission, it launches the system permission request. If the permission manager
 * reports the permission was already asked, it shows the explanatory dialog instead.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.utils.PermissionUtils
import com.dalneren.audio.audioconverter.utils.RequestPermissionManager

private class HomeScreenMyCreations (private val context: Context, private val onMyCreations: () -> Unit,
                                     private val requestPermissionManager: RequestPermissionManager,
                                     private val launcherStoragePermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
                                     private val accessRequest: MutableIntState,
                                     private val showRequestPermissionDialog: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        // Set before the permission check, so the state names this option on every branch.
        accessRequest.intValue = OPTION_MY_CREATIONS
        if (PermissionUtils.hasReadWritePermission(context)) {
            onMyCreations()
        } else {
            if(!requestPermissionManager.alreadyAskedPermission(RequestPermissionManager.DENIED_REQUEST_AUDIO_COUNT_KEY)){
                launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
            } else {
                showRequestPermissionDialog.value = true
            }
        }
    }
}
