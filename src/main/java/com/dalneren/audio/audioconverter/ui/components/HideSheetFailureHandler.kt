package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.material3.SheetState

// Dismisses once the hide has completed and the sheet is no longer visible.
private class HideSheetFailureHandler(
    private val sheetState: SheetState,
    private val onDismissRequest: () -> Unit,
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // Also called with null when the hide succeeds. While the sheet still shows, no dismiss is
        // requested.
        if (!sheetState.isVisible) {
            onDismissRequest()
        }
    }
}
