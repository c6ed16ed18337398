package com.dalneren.audio.audioconverter.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.utils.CommonUtil

/**
 * Closes the dropdown and delegates ringtone setup to [CommonUtil.setAsRingtone].
 */
internal class SetRingtoneAction(
    private val context: Context,
    private val audio: MediaStoreData,
    private val expandedDropdownMenu: MutableState<Boolean>,
    private val showDialogAskPermissionSetRingtone: MutableState<Boolean>
) : () -> Unit {
    /**
     * Closes the dropdown and delegates ringtone setup to [CommonUtil.setAsRingtone], passing a
     * callback that shows the dialog via [showDialogAskPermissionSetRingtone].
     */
    override fun invoke() {
        // The menu closes before the ringtone call. The lambda only raises the permission dialog
        // flag; when it runs is decided inside setAsRingtone.
        expandedDropdownMenu.value = false
        CommonUtil.setAsRingtone(context, audio.uri) {
            showDialogAskPermissionSetRingtone.value = true
        }
    }
}
