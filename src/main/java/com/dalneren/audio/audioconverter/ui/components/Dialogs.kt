/*
 * Provides reusable Compose dialogs and bottom sheets: a progress dialog that cannot be dismissed
 * from outside, a generic confirm/cancel alert, two overloads of a single-field text entry dialog,
 * and two identical modal bottom sheet wrappers. The text entry dialogs keep the typed text in
 * their own remembered state. They pass it down through ColumnTextInputs to EditNameField, which
 * caps input at 30 characters, and ColumnTextInputs shows that limit as a counter. The bottom
 * sheets give their content a hide callback that animates the sheet away and then reports
 * dismissal. Every AlertDialog here turns off the platform default width and uses the theme
 * background as its container color.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.dalneren.audio.audioconverter.utils.toTimer
import kotlinx.coroutines.launch

/**
 * Shows progress as a ring with a percentage, a message, a remaining-time readout and a single
 * Cancel button. The indicator and the percentage text both read loadingProgress as a fraction in
 * 0..1. The dialog stays open until the caller stops composing it.
 */
@Composable
fun LoadingDialog(
    modifier: Modifier = Modifier,
    title: String,
    text: String,
    loadingProgress: Float = 0f,
    remainingTime: Long = 0,
    onDismiss: () -> Unit
) {
    // onDismissRequest does nothing, so back presses and taps outside do not close the dialog; the
    // Cancel button, which calls onDismiss, is the only way out from inside it.
    AlertDialog(
        onDismissRequest = {},
        modifier = modifier,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    contentColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Text(
                    text = stringResource(com.dalneren.audio.audioconverter.R.string.cancel),
                    style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onBackground
                )
            }
        },
        text = {
            Column {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    color = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                        // The label next to the ring multiplies the fraction by 100 and keeps one
                        // decimal, e.g. 0.456 becomes "45.6%". String.format uses the default
                        // locale, so the decimal separator follows the device language. Both sit
                        // in the same 42 dp Box, so the label is centered inside the ring.
                        CircularProgressIndicator(
                            progress = loadingProgress,
                            modifier = Modifier.size(42.dp),
                            strokeWidth = 4.dp
                        )
                        // Prozentualer Wert in der Mitte
                        Text(
                            text = String.format("%.1f%%", 100 * loadingProgress),
                            style = MaterialTheme.typography.titleSmall.copy(
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 9.sp
                            )
                        )
                    }
                    Spacer(modifier = Modifier.size(16.dp))
                    Column {
                        Text(
                            text = text,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        Spacer(modifier = Modifier.size(16.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ){
                            // The label is uppercased in code, so the string resource itself can
                            // use any casing.
                            Text(
                                text = stringResource(com.dalneren.audio.audioconverter.R.string.remaining_time).uppercase(),
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.onBackground,
                            )
                            // Negative remaining times are clamped to 0 before formatting with
                            // toTimer, so -3 is shown the same as 0.
                            Text(
                                text = maxOf(remainingTime, 0L).toTimer,
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.onBackground,
                            )
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}

/**
 * Generic alert with a bold title and a message. The confirm button appears only when onConfirm is
 * non-null, so passing null gives a single-button notice. The dismiss button is always shown and,
 * like a back press or an outside tap, calls onDismiss. Null button texts fall back to the confirm
 * and cancel string resources.
 */
@Composable
fun AppDialog(
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit) ?= null,
    title: String,
    message: String,
    btnComfirmText: String? = null,
    btnDismissText: String? = null
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier,
        confirmButton = {
            if(onConfirm != null){
                // A filled Button with a translucent primary container is used here, which sets
                // confirm apart from the plain TextButton used for dismiss.
                Button(
                    onClick = onConfirm,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                        contentColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text(btnComfirmText?: stringResource(com.dalneren.audio.audioconverter.R.string.confirm), style = MaterialTheme.typography.bodyLarge)
                } }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(btnDismissText?:stringResource(com.dalneren.audio.audioconverter.R.string.cancel), style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onBackground)
            }
        },
        text = {
            Column {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = message,
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 16.sp, fontWeight = FontWeight.Normal),
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}

/**
 * Asks for one line of text and passes it to onConfirmButton when Done is pressed. The text lives
 * in remember state here rather than with the caller, so it starts empty each time the dialog
 * enters composition. It is passed on as typed, without trimming. Done stays disabled while the
 * text is blank, so "" or "   " can never be confirmed.
 */
@Composable
fun EditDialog(
    modifier: Modifier = Modifier,
    placeholder: String = "",
    title: String = "",
    label: String = "",
    onDismiss: () -> Unit,
    onConfirmButton: (String) -> Unit,
) {
    // Destructuring the MutableState gives the current value and its setter. The setter is handed
    // down as onFirstValueChange, so edits made in EditNameField recompose this dialog and re-run
    // the enabled check on Done.
    val (name, setName) = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirmButton(name)
                },
                enabled = name.isNotBlank(),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    contentColor = MaterialTheme.colorScheme.primary,
                    disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.05f),
                    disabledContentColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.05f)
                )
            )
            {
                Text(
                    stringResource(com.dalneren.audio.audioconverter.R.string.done),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        },
        modifier = modifier,
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(com.dalneren.audio.audioconverter.R.string.cancel), style = MaterialTheme.typography.bodyLarge)
            }
        },
        text = {
            ColumnTextInputs(title = title,
                placeholder = placeholder,
                modifier = Modifier.fillMaxWidth(),
                firstTextLabel = label,
                firstText = name,
                onFirstValueChange = setName
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}

/**
 * Lays out a bold title, an optional caller slot, a label, the text field and a length counter in
 * one column. It holds no state: the caller owns firstText and must store updates from
 * onFirstValueChange, or typing shows no change. The counter reads the length of firstText, e.g.
 * "7/30" for seven characters, and its limit matches the cap in EditNameField.
 */
@Composable
fun ColumnTextInputs(
    modifier: Modifier,
    title: String,
    placeholder: String,
    firstTextLabel: String,
    firstText: String,
    onFirstValueChange: (String) -> Unit,
    otherContent: @Composable ColumnScope.() -> Unit = {

    }
) {

    // fillMaxWidth is appended to whatever modifier the caller passes, so the column takes the
    // full available width even if the caller's modifier does not ask for it.
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            ),
            color = MaterialTheme.colorScheme.onBackground,
        )
        // otherContent runs in the ColumnScope right after the title, so any extra rows appear
        // between the title and the label; the default adds nothing.
        otherContent()
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = firstTextLabel,
            style = MaterialTheme.typography.titleSmall.copy(
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal
            ),
            color = MaterialTheme.colorScheme.onBackground,
        )
        Spacer(modifier = Modifier.height(4.dp))
        EditNameField(
            value = firstText,
            placeholder = placeholder,
            onValueChange = onFirstValueChange,
            isLastTextFiled = false,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(modifier = Modifier.height(4.dp))
        // align(Alignment.End) comes from ColumnScope and pushes the counter to the end edge,
        // under the right side of the field in left-to-right layouts.
        Text(
            "${firstText.length}/30",
            modifier = Modifier.align(Alignment.End),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Single-line text field built on BasicTextField, with a rounded, surface-colored background and a
 * placeholder. It is controlled: it shows value and only forwards edits, so the caller must store
 * the new text for it to appear. isLastTextFiled picks the keyboard action: Done, which hides the
 * software keyboard, or Next.
 */
@Composable
fun EditNameField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    isLastTextFiled: Boolean,
    modifier: Modifier
) {
    // The controller can be null when no software keyboard is available, hence the safe call in
    // onDone.
    val keyboardController = LocalSoftwareKeyboardController.current
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        BasicTextField(
            value = value,
            onValueChange = {
                if (it.length <= 30) { // Begrenze die Textlänge auf 30 Zeichen
                    // An edit that would make the text longer than 30 characters is dropped as a
                    // whole rather than cut, so pasting 35 characters into an empty field leaves
                    // it empty.
                    onValueChange(it)
                }

            },
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = MaterialTheme.colorScheme.onBackground,
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = if(isLastTextFiled) ImeAction.Done else ImeAction.Next
                                              ),
            keyboardActions = KeyboardActions(
                onDone = {
                    keyboardController?.hide()
                },
                onNext = {
                }
                                             ),
            maxLines = 1,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = MaterialTheme.colorScheme.surface,
                            shape = RoundedCornerShape(15)
                        )
                        .padding(horizontal = 8.dp, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart
                ) {
                    // The placeholder is drawn in the same Box before innerTextField, so the
                    // cursor sits over it, and it vanishes as soon as value has any character.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = MaterialTheme.typography.bodyLarge.copy(
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                            )
                        )
                    }
                    innerTextField()
                }

            }
        )
    }
}

/**
 * Material 3 modal bottom sheet with an optional bold title and a content area whose height is
 * capped at a fraction of the space available to this composable. The default sheet state skips
 * the partially expanded position, so the sheet opens fully expanded. Content receives a callback
 * that closes the sheet with its hide animation and then calls onDismissRequest. A swipe down or a
 * tap on the scrim reaches onDismissRequest directly through ModalBottomSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoModalBottomSheet(
    title: String? = null,
    modifier: Modifier = Modifier,
    state: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    onDismissRequest: () -> Unit,
    constraintsMaxHeight: Float = 0.4f,
    content: @Composable ColumnScope.(() -> Unit) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // hide() runs as a suspending animation in the composition's scope. invokeOnCompletion fires
    // when that coroutine finishes or is cancelled, and onDismissRequest is called only if the
    // sheet really ended up hidden, so an interrupted hide does not report a dismissal.
    val hideModalBottomSheet: () -> Unit = {
        coroutineScope.launch { state.hide() }
            .invokeOnCompletion {
                if(!state.isVisible) onDismissRequest()
            }
    }

    // BoxWithConstraints measures the space given by the parent of the sheet, not the sheet
    // itself; with 2000 px available and the default 0.4, sheetMaxHeight is 800 px.
    BoxWithConstraints {
        // Maximum sheet height in pixels
        val sheetMaxHeight = constraints.maxHeight * constraintsMaxHeight
        ModalBottomSheet(
            onDismissRequest = onDismissRequest,
            modifier = modifier,
            sheetState = state,
            containerColor = MaterialTheme.colorScheme.background
        ) {
            // Sheet-Inhalt
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
                ){
                if(title != null){
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                }
                // The pixel cap is converted to dp with the current density, e.g. 800 px at
                // density 2.5 gives 320 dp; content shorter than the cap keeps its own height.
                Column(modifier = Modifier
                    .heightIn(max = with(LocalDensity.current) { sheetMaxHeight.toDp() })
                ) {
                    // Content is invoked with the hide callback as its argument, so items inside
                    // can close the sheet with the animation, for example after a choice is made.
                    content(hideModalBottomSheet)
                }
            }

        }
    }

}

/**
 * Behaves line for line like VideoModalBottomSheet: a fully expanding sheet with an optional
 * title, content capped at constraintsMaxHeight times the available height, and a content slot
 * that gets an animated hide callback ending in onDismissRequest. The two are separate copies, so
 * a change to one is not carried over to the other.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppModalBottomSheet(
    title: String? = null,
    modifier: Modifier = Modifier,
    state: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    onDismissRequest: () -> Unit,
    constraintsMaxHeight: Float = 0.4f,
    content: @Composable ColumnScope.(() -> Unit) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // Dismissal is reported only after the hide animation completes with the sheet not visible. A
    // caller that removes the sheet from composition in onDismissRequest therefore does not cut
    // the animation short.
    val hideModalBottomSheet: () -> Unit = {
        coroutineScope.launch { state.hide() }
            .invokeOnCompletion {
                if(!state.isVisible) onDismissRequest()
            }
    }

    // With constraintsMaxHeight set to 0.5 and 1600 px available, the content column below is
    // capped at 800 px before conversion to dp.
    BoxWithConstraints {
        // Maximum sheet height in pixels
        val sheetMaxHeight = constraints.maxHeight * constraintsMaxHeight
        ModalBottomSheet(
            onDismissRequest = onDismissRequest,
            modifier = modifier,
            sheetState = state,
            containerColor = MaterialTheme.colorScheme.background
        ) {
            // Sheet-Inhalt
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
                ){

                if(title != null){
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleSmall.copy(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                }
                Column(modifier = Modifier
                    .heightIn(max = with(LocalDensity.current) { sheetMaxHeight.toDp() })
                ) {
                    content(hideModalBottomSheet)
                }
            }

        }
    }

}

/**
 * Overload of EditDialog with a canEmpty flag. When canEmpty is true, Done stays enabled for empty
 * or blank text, so onConfirmButton can receive "". With canEmpty false, Done is enabled only for
 * text that is not blank, as in the other overload. Its state is likewise local and starts empty
 * on each entry into composition.
 */
@Composable
fun EditDialog(
    modifier: Modifier = Modifier,
    placeholder: String = "",
    title: String = "",
    label: String = "",
    canEmpty: Boolean = false,
    onDismiss: () -> Unit,
    onConfirmButton: (String) -> Unit,
) {
    // The value is kept untrimmed, so with canEmpty set, a whitespace-only entry reaches
    // onConfirmButton exactly as typed.
    val (name, setName) = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirmButton(name)
                },
                enabled = name.isNotBlank()|| canEmpty,
                colors = ButtonDefaults.textButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    contentColor = MaterialTheme.colorScheme.primary,
                    disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.05f),
                    disabledContentColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.05f)
                )
            )
            {
                Text(
                    stringResource(com.dalneren.audio.audioconverter.R.string.done),
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        },
        modifier = modifier,
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(com.dalneren.audio.audioconverter.R.string.cancel), style = MaterialTheme.typography.bodyLarge)
            }
        },
        text = {
            ColumnTextInputs(title = title,
                placeholder = placeholder,
                modifier = Modifier.fillMaxWidth(),
                firstTextLabel = label,
                firstText = name,
                onFirstValueChange = setName
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}
