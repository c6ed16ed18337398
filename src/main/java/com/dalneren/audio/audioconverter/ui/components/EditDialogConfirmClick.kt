/*
 * No-argument click callback that, when invoked, passes its captured name to onConfirmButton.
 */
package com.dalneren.audio.audioconverter.ui.components

private class EditDialogConfirmClick(
    private val onConfirmButton: (name: String) -> Unit,
    private val name: String
) : (() -> Unit) {
    override fun invoke() = onConfirmButton(name)
}
