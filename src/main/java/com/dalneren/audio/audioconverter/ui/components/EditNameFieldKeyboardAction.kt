/*
 * Keyboard action that runs the default IME behaviour for Next, usually moving focus to the next
 * field, whichever IME action triggered it.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.text.input.ImeAction

private object EditNameFieldKeyboardAction : ((KeyboardActionScope) -> Unit) {
    override fun invoke(scope: KeyboardActionScope) =
        scope.defaultKeyboardAction(ImeAction.Next)

}
