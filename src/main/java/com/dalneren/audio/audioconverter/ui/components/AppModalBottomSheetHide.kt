/*
 * Private shorthand that suspends while the sheet state hides the sheet, by forwarding to hide().
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.material3.SheetState

private suspend fun SheetState.hideSheet() = hide()
