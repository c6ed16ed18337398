/*
 * Renders the dismiss-button label for an app dialog in body style with the onBackground colour,
 * and not in bold like the confirm label.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
private fun RowScope.AppDialogDismissText(btnDismissText: String?) {
    // A null label falls back to the platform's cancel string, and the result is always
    // upper-cased.
    Text(
        text = (btnDismissText ?: stringResource(android.R.string.cancel))
            .uppercase(),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onBackground
    )
}
