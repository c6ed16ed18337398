/*
 * Renders the confirm-button label for an app dialog: the text the caller passes, or else the
 * confirm string resource, in bold body style.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.dalneren.audio.audioconverter.R

@Composable
private fun RowScope.AppDialogConfirmText(btnComfirmText: String?) {
    // A null label falls back to the resource, and the text is always upper-cased, so "ok" shows
    // as "OK".
    Text(
        text = (btnComfirmText ?: stringResource(R.string.confirm))
            .uppercase(),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Bold
    )
}
