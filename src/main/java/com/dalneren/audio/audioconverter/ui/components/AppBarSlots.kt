/*
 * Supplies composable lambdas for app bar slots: empty action rows and a close icon. Because they
 * are object fields, every caller reuses the same lambda instance.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object AppBarSlots {

    /**
     * Both this and emptyActionsAlt are empty, so their slots render nothing.
     */
    internal val emptyActions: @Composable (RowScope.() -> Unit) = {}

    internal val emptyActionsAlt: @Composable (RowScope.() -> Unit) = {}

    /**
     * contentDescription is null, so accessibility services treat the icon as decorative. The tint
     * comes from the current theme's onSurface colour.
     */
    internal val closeIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
