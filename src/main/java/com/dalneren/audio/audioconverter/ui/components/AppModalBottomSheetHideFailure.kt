/*
 * Handles a Throwable from hiding a sheet and calls onDismissRequest only when the sheet is no
 * longer visible.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.material3.SheetState

private class AppModalBottomSheetHideFailure(
    private val sheetState: SheetState,
    private val onDismissRequest: () -> Unit
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        // If the sheet still shows, the error is dropped and nothing is dismissed.
        if (!sheetState.isVisible) {
            onDismissRequest()
        }
    }
}
