/*
 * Callback object for places that need a () -> Unit that does nothing.
 */
package com.dalneren.audio.audioconverter.ui.components

private object LoadingDialogNoOp : (() -> Unit) {
    override fun invoke() {}
}
