package com.dalneren.audio.audioconverter.ui.screens

/**
 * Navigates back from the converted-audio list.
 */
internal class ConvertedAudioListBackAction(
    private val onBack: () -> Unit
) : () -> Unit {

    /**
     * Delegates to [onBack] for back-navigation.
     */
    override fun invoke() = onBack()
}
