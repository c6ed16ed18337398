/*
 * Adapts an IntentSender into a launch of the given activity result launcher by wrapping it in an
 * IntentSenderRequest, so callers can pass it as a plain function.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.IntentSender
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

class EditPermissionLauncher(
    private val launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) : (IntentSender) -> Unit {
    override fun invoke(intentSender: IntentSender) {
        launcher.launch(IntentSenderRequest.Builder(intentSender).build())
    }
}
