/*
 * Action that does nothing when invoked, for slots requiring a () -> Unit.
 */
package com.dalneren.audio.audioconverter.ui.screens

private object MoreOptionButtonEmptyAction: () -> Unit {
    override fun invoke() {
        //Empty
    }
}
