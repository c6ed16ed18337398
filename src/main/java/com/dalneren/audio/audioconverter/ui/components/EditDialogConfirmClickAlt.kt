/*
 * Built the same way as the other confirm click: invoking it passes the captured name to
 * onConfirmButton.
 */
package com.dalneren.audio.audioconverter.ui.components

private class EditDialogConfirmClickAlt(
    private val onConfirmButton: (name: String) -> Unit,
    private val name: String
) : (() -> Unit) {
    override fun invoke() = onConfirmButton(name)
}
