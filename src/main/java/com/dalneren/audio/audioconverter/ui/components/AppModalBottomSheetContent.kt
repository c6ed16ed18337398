/*
 * Lays out the body of a modal bottom sheet in the caller's column: an optional title row with a
 * close button, then a column of fixed height that holds the caller's content. The caller passes
 * the sheet height in pixels and a hide action. The hide action goes to the content lambda so the
 * content can close the sheet itself. The close button calls onDismissRequest directly instead.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.AppModalBottomSheetContent(
    title: String?,
    onDismissRequest: () -> Unit,
    sheetHeight: Float,
    content: @Composable ColumnScope.(() -> Unit) -> Unit,
    hideModalBottomSheet: () -> Unit
) {
    // With a null title there is no header row and no 8 dp gap, so the content starts at the top
    // of the sheet.
    if (title != null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = title, style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground
            )
            IconButton(
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary
                ),
                onClick = onDismissRequest,
                content = { Icon(imageVector = Icons.Filled.Close, contentDescription = null) }
            )
        }
        Spacer(Modifier.height(8.dp))
    }
    // sheetHeight is in pixels, and the density turns it into dp: 600f at density 2.0 gives 300
    // dp.
    val density = LocalDensity.current
    Column(
        modifier = Modifier.height(with(density) { sheetHeight.toDp() }),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) { content(hideModalBottomSheet) }
    // This bottom gap is added after the content whether or not a title is shown.
    Spacer(Modifier.height(16.dp))
}
