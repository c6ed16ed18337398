package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object ComposableSingletonsAppBarsKt {

    /**
     * Both this and lambda_2 are empty, so their slots render nothing.
     */
    internal val lambda_1: @Composable (RowScope.() -> Unit) = {}

    internal val lambda_2: @Composable (RowScope.() -> Unit) = {}

    /**
     * Null contentDescription marks the close icon as decorative for accessibility.
     */
    internal val lambda_3: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
