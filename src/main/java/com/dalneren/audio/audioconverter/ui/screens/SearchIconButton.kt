/*
 * Remembers the click lambda keyed on the openSearchQuery state object, so recomposition reuses it
 * until a different state is passed. The lambda sets that state to true, and the given icon is
 * shown inside an IconButton.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Top bar action that opens the search field. */
@Composable
internal fun RowScope.SearchIconButton(
    openSearchQuery: MutableState<Boolean>,
    icon: @Composable () -> Unit
) {
    val onClick = remember(openSearchQuery) { { openSearchQuery.value = true } }
    IconButton(onClick = onClick, content = icon)
}
