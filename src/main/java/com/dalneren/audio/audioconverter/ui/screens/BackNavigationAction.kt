/*
 * Wraps a back callback as a plain function value that forwards each call to onBack.
 */
package com.dalneren.audio.audioconverter.ui.screens

internal class BackNavigationAction(
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onBack()
    }
}
