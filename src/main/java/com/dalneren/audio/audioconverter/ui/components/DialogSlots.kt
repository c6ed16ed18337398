/*
 * Collects composable lambdas for dialog slots: uppercase cancel and confirm labels, an empty body
 * and a close icon. The labels read their strings with stringResource during composition, so they
 * follow the current configuration's language.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.dalneren.audio.audioconverter.R

object DialogSlots {

    /**
     * Uses the platform's cancel string instead of an app resource. uppercase() converts with the
     * invariant locale. No colour is set, so the label takes the surrounding content colour.
     */
    internal val cancelText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = android.R.string.cancel).uppercase(),
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Confirm text comes from the app's own R.string.confirm. The bold weight sets it apart from
     * the cancel labels.
     */
    internal val confirmText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.confirm).uppercase(),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Cancel label like cancelText, but tinted onBackground. dismissTextAlt is identical.
     */
    internal val dismissText: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = android.R.string.cancel).uppercase(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
    }

    /**
     * A body slot that draws nothing, for dialogs that need no content.
     */
    internal val emptyContent: @Composable (ColumnScope.() -> Unit) = {}

    /**
     * Unlike AppBarSlots.closeIcon, no tint is given, so Icon falls back to the current
     * LocalContentColor.
     */
    internal val closeIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = null
        )
    }

    /**
     * Identical to confirmText: bold uppercase confirm label.
     */
    internal val confirmTextAlt: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.confirm).uppercase(),
            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold
        )
    }

    /**
     * Duplicate of dismissText. A change to one is not carried to the other.
     */
    internal val dismissTextAlt: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = android.R.string.cancel).uppercase(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
}
