/*
 * Lays out a bottom sheet's body inside the caller's column: an optional padded title, then a
 * fixed-height column that runs the supplied content with the hide callback, then bottom spacing.
 * The height is given in pixels and converted using the current density.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

internal class VideoModalBottomSheetContent(
    private val title: String?,
    private val sheetHeight: Float,
    private val content: @Composable ColumnScope.(hideSheet: () -> Unit) -> Unit,
    private val hideModalBottomSheet: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        // The title and its 8dp gap are drawn only when a title is given. With null, the content
        // column starts at the top.
        title?.let {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 16.dp),
            )

            Spacer(Modifier.height(8.dp))
        }

        // sheetHeight is in pixels, so the current density turns it into dp: 960f at density 3
        // gives 320dp.
        Column(
            modifier = Modifier.height(LocalDensity.current.run { sheetHeight.toDp() }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The content receives the hide callback so its own actions can close the sheet.
            content(hideModalBottomSheet)
        }

        Spacer(Modifier.height(16.dp))
    }
}
