/*
 * Wraps a SheetState so invoking it suspends while the sheet hides.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.material3.SheetState

private class HideSheetCoroutine(
    private val sheetState: SheetState,
) {
    suspend operator fun invoke() {
        sheetState.hide()
    }
}
