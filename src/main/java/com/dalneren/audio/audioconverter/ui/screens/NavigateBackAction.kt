/*
 * Adapts a back handler that returns a Boolean to () -> Unit and discards its result.
 */
package com.dalneren.audio.audioconverter.ui.screens

private class NavigateBackAction(
    private val onBack: () -> Boolean
) : () -> Unit {
    override fun invoke() {
        onBack()
    }
}
