/*
 * Screen for converting one audio file, held in AppViewModel.audioToConvert, into another format.
 * AudioConversionScreen owns the dialog flags and progress state. Conversion draws the banner, the
 * audio preview, the format buttons and the save button. Its onSave fills infoToSave and opens the
 * name dialog, whose confirm calls viewModel.startConvertion. The view model's uiConvertionState
 * is then read in a LaunchedEffect that drives the loading dialog and, on success, hands off to
 * the interstitial ad and ConvertAudioAction. LoadScreen draws a shimmer placeholder until the
 * audio arrives.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.asFlow
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.ads.InterstitialAdManager
import com.dalneren.audio.audioconverter.data.AudioFormat
import com.dalneren.audio.audioconverter.data.AudioSaveProperties
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.data.Response
import com.dalneren.audio.audioconverter.review.InAppReview
import com.dalneren.audio.audioconverter.ui.components.AdmobBanner
import com.dalneren.audio.audioconverter.ui.components.AppDialog
import com.dalneren.audio.audioconverter.ui.components.AppModalBottomSheet
import com.dalneren.audio.audioconverter.ui.components.AudioPlayBox
import com.dalneren.audio.audioconverter.ui.components.EditDialog
import com.dalneren.audio.audioconverter.ui.components.LoadingDialog
import com.dalneren.audio.audioconverter.ui.components.ScreensTopBar
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel
import com.dalneren.audio.audioconverter.utils.CommonUtil
import com.dalneren.audio.audioconverter.utils.FileUtils
import com.valentinilk.shimmer.shimmer
import timber.log.Timber

/**
 * Hosts the conversion flow and every dialog it opens. onSave sets infoToSave and opens the name
 * dialog. Confirming starts the conversion, and the state effect then shows, updates or closes the
 * loading dialog from what the view model reports. The dialog flags are rememberSaveable, so an
 * open dialog is shown again after a configuration change.
 */
@Composable
fun AudioConversionScreen(onBack: () -> Boolean, viewModel: AppViewModel, onConvertedAudio: () -> Unit) {
    val context = LocalContext.current

    // Set to true only by the Loading branch below. It is cleared by Cancel, by Failure, or by
    // dismissing the loading dialog, which also calls viewModel.cancel().
    val showLoadingDialog = rememberSaveable { mutableStateOf(false) }
    // Progress and remaining time copy the last Processing response so the loading dialog can show
    // them. Cancel and Failure set progress back to 0f, but neither branch resets the remaining
    // time.
    val loadingProgress = rememberSaveable { mutableFloatStateOf(0f) }
    val loadingRemainingTime = rememberSaveable { mutableLongStateOf(0L) }

    // The ad manager and the review helper are created once per composition of this screen.
    // Recomposition reuses them, and the Success branch passes both to ConvertAudioAction.
    val interstitialAdManager = remember { InterstitialAdManager(context, R.string.ad_interticial) }
    val inAppReview = remember { InAppReview(with(CommonUtil) { context.findActivity() }) }

    val showDescriptionDialog = rememberSaveable { mutableStateOf(false) }
    // Opened only through the warning icon that LabelOption shows while AC3 is checked.
    val showErrorDialog = rememberSaveable { mutableStateOf(false) }
    // Saveable like the dialog flag, so confirming after a configuration change still starts the
    // conversion.
    val infoToSave: MutableState<AudioSaveProperties?> = rememberSaveable { mutableStateOf(null) }
    val showSaveDialog = rememberSaveable { mutableStateOf(false) }
    // Plain remember, not saveable. It is written on confirm just before it is read, and cleared
    // on dismiss, so it only carries the name typed into the current dialog.
    val nameToSave = remember { mutableStateOf("") }
    // The audio is posted from a background thread, so it is observed rather than read once.
    val audioToConvert by remember { viewModel.audioToConvert.asFlow() }.collectAsState(viewModel.audioToConvert.value)

    // CALLBACK PARA LOS ESTADOS DE CONVERSIÓN DE AUDIO
    LaunchedEffect(viewModel.uiConvertionState) {
        // The effect is keyed on the state itself, so each new state restarts it and runs exactly
        // one branch. Setting Idle from a branch restarts it once more, and the Idle branch then
        // does nothing.
        when (val response = viewModel.uiConvertionState) {
            Response.Idle -> {}
            is Response.Loading -> {
                Timber.i("CONVERTION_STATE.loading")
                // Loading only opens the dialog. Progress is left as it is, because the terminal
                // branches have already set it back to 0f.
                showLoadingDialog.value = true
            }

            is Response.Cancel -> {
                Timber.i("CONVERTION_STATE.cancel")
                Toast.makeText(context, R.string.operation_canceled, Toast.LENGTH_LONG).show()
                loadingProgress.floatValue = 0f
                showLoadingDialog.value = false
                // Going back to Idle keeps this toast from showing twice if the effect restarts
                // while the state is still Cancel. The Failure branch does the same.
                viewModel.uiConvertionState = Response.Idle
            }

            is Response.Failure -> {
                Timber.i("CONVERTION_STATE.failure")
                showLoadingDialog.value = false
                Toast.makeText(
                    context,
                    R.string.an_error_occurred_while_converting,
                    Toast.LENGTH_LONG
                ).show()
                loadingProgress.floatValue = 0f
                viewModel.uiConvertionState = Response.Idle
            }

            is Response.Processing -> {
                Timber.i("CONVERTION_STATE.processing")
                // Processing is not reset to Idle, so the dialog keeps the last progress and
                // remaining time until a terminal state arrives.
                loadingProgress.floatValue = response.progress
                loadingRemainingTime.longValue = response.remainingTime
            }

            is Response.Success -> {
                Timber.i("CONVERTION_STATE.success")
                // The loading dialog and progress stay up until the interstitial finishes. Only
                // ConvertAudioAction, run after it, publishes the converted audio and navigates
                // away. The review flow check is passed in as the first argument.
                interstitialAdManager.showInterstitial(
                    inAppReview.isShowReviewFlow(),
                    ConvertAudioAction(interstitialAdManager, inAppReview, context, response, viewModel, onConvertedAudio, showLoadingDialog, loadingProgress)
                )
                // Reset right away. While the state stays Success,
                // a restart of this effect would handle Success again and request another
                // interstitial.
                viewModel.uiConvertionState = Response.Idle
            }

        }
    }

    // The back button calls onBack, and its Boolean result is discarded. The body shows Conversion
    // once audioToConvert is observed as non-null, and LoadScreen until then.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            ScreensTopBar(
                title = stringResource(R.string.audio_conversion),
                onBackClicked = { onBack.invoke() }
            )
        }

    ) { innerPadding ->
        // SCREEN CONTENT
        if (audioToConvert != null) {
            // The content is shown only once audioToConvert is set. Until then LoadScreen draws a
            // shimmer placeholder with the same layout. Each new audio composes it anew.
            key(audioToConvert) { Conversion(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                viewModel = viewModel,
                onDescription = {
                    showDescriptionDialog.value = true
                },
                onError = {
                    showErrorDialog.value = true
                },
                onSave = { audioFile, audioFormat ->
                    infoToSave.value = AudioSaveProperties(audioFile!!, audioFormat!!, "")
                    showSaveDialog.value = true
                }
            ) }
        } else
            LoadScreen(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            )
    }

    // outputName is remembered inside this if, so it is dropped whenever the dialog closes and a
    // fresh default is read from FileUtils.generateFileName each time the dialog opens. That
    // default is shown as the placeholder, and canEmpty lets the user confirm a blank field. The
    // name then falls back to the default: a blank entry gives info.copy(name = outputName.value).
    // If infoToSave is null, confirming only closes the dialog and no conversion starts.
    if (showSaveDialog.value) {
        val outputName = remember { mutableStateOf(FileUtils.generateFileName) }
        EditDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            placeholder = outputName.value,
            label = stringResource(R.string.output_file_name).uppercase(),
            canEmpty = true,
            onDismiss = {
                showSaveDialog.value = false
                outputName.value = FileUtils.generateFileName
                nameToSave.value = ""
            },
            onConfirmButton = {
                nameToSave.value = it
                infoToSave.value?.let { info ->
                    viewModel.startConvertion(
                        info.copy(
                            name = nameToSave.value.ifEmpty { outputName.value }
                        )
                    )
                }
                showSaveDialog.value = false
            }
        )
    }

    if (showErrorDialog.value) {
        // The incompatible-format text is used as the dialog title, and the platform "OK" string
        // as the dismiss button. This dialog is only reachable while AC3 is selected, through the
        // warning icon in LabelOption.
        val title = stringResource(R.string.incompatible_format)
        val aceptLabel = stringResource(android.R.string.ok)
        val description = stringResource(R.string.incompatible_error_message)
        AppDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            onDismiss = {
                showErrorDialog.value = false
            },
            title = title,
            message = description,
            btnDismissText = aceptLabel
        )
    }

    // Lists every entry of AudioFormat.list as an ExpandableCard, with its title and its described
    // resource text. This is the same list the format buttons in Conversion are built from.
    if (showDescriptionDialog.value) {
        AppModalBottomSheet(
            modifier = Modifier
                .fillMaxWidth(),
            title = stringResource(R.string.formats),
            onDismissRequest = {
                showDescriptionDialog.value = false
            },
            constraintsMaxHeight = 1f,
            content = {
                AudioFormat.list.forEach { format ->
                    ExpandableCard(
                        title = format.title,
                        description = stringResource(format.desciptionResId),
                    )
                }
            }
        )
    }

    // Dismissing asks the view model to cancel and hides the dialog at once, without waiting for
    // the state to change. A later Loading state would open it again.
    if (showLoadingDialog.value) {
        LoadingDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            title = stringResource(R.string.converting_audio),
            text = stringResource(R.string.converting_audio_this_may_take_a_while_please_wait),
            loadingProgress = loadingProgress.floatValue,
            remainingTime = loadingRemainingTime.longValue,
            onDismiss = {
                viewModel.cancel()
                showLoadingDialog.value = false
            }
        )
    }
}

/**
 * Placeholder shown while audioToConvert is still null. Its shapes follow the order of Conversion:
 * a header row for the audio preview, a short label bar, a row of format pills, and a full-width
 * bar at the bottom for the save button. The shimmer modifier on the Column animates every child
 * together.
 */
@Composable
fun LoadScreen(
    modifier: Modifier
) {
    Column(
        modifier = modifier.shimmer(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A single translucent tertiary tint is shared by all the shapes, over a fainter 0.1f tint
        // behind the header.
        val shimmerColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.2f)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f))
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 50 dp square, the weighted 4 dp line and the 38 dp square take the places of
                // the preview row's artwork, the line between them and the control at the end.
                Box(
                    modifier = Modifier
                        .size(50.dp)
                        .background(
                            color = shimmerColor,
                            shape = RoundedCornerShape(5.dp)
                        )
                )
                Spacer(modifier = Modifier.size(12.dp))
                Spacer(
                    modifier = Modifier
                        .weight(1f)
                        .height(4.dp)
                        .background(
                            color = shimmerColor
                        )
                )
                Spacer(modifier = Modifier.size(12.dp))
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(
                            color = shimmerColor,
                            shape = RoundedCornerShape(5.dp)
                        )
                )
            }

        }
        Spacer(modifier = Modifier.size(16.dp))
        // RoundedCornerShape(100) means 100 percent corners. A corner cannot exceed half the
        // shorter side, so this 100×16 dp bar gets fully rounded 8 dp ends, the pill look reused
        // below.
        Spacer(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .size(width = 100.dp, height = 16.dp)
                .background(
                    color = shimmerColor,
                    shape = RoundedCornerShape(100)
                )
        )
        Spacer(modifier = Modifier.size(8.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // 0..3 is inclusive, so four 70 dp pills are drawn and spread edge to edge by
            // SpaceBetween. The loop variable is not used.
            for (i in 0..3) {
                Spacer(
                    modifier = Modifier
                        .size(width = 70.dp, height = 38.dp)
                        .background(
                            color = shimmerColor,
                            shape = RoundedCornerShape(100)
                        )
                )
            }
        }
        // fillMaxSize takes the leftover height, so the bar aligned to BottomCenter sits at the
        // bottom of the screen, as the weight spacer places the real save button.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(
                        color = shimmerColor,
                        shape = RoundedCornerShape(100)
                    )
            )
        }
    }
}

// ------------------------------------------------------------------------------ //

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Conversion(
    modifier: Modifier,
    viewModel: AppViewModel,
    onDescription: () -> Unit,
    onError: () -> Unit,
    onSave: (info: MediaStoreData?, format: AudioFormat?) -> Unit
) {
    // Holds the chosen output format. It is rememberSaveable, so the choice survives a
    // configuration change, and it is null until a format button is tapped, which keeps the save
    // button disabled. The parent wraps this composable in key(audioToConvert), so a new audio
    // starts over with nothing checked.
    var checkedItem by rememberSaveable { mutableStateOf<AudioFormat?>(null) }
    // Filled by AudioPlayBox through onAlbumBitmap. It is not saveable, and it is attached to the
    // audio only when save is tapped.
    var currentAlbumBitmap: MutableState<Bitmap?> = remember { mutableStateOf(null) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // AD
        AdmobBanner(
            modifier = Modifier
                .defaultMinSize(minHeight = 50.dp)
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface),
            adUnitId = stringResource(R.string.ad_banner_convertion),
            enabled = !viewModel.isShowingOpenAd
        )

        // AUDIO OVERVIEW
        val currentAudio = viewModel.audioToConvert.value
        // The audio is read once from .value rather than observed. It still stays current, because
        // the parent composes this whole function again under key(audioToConvert) for each new
        // audio.
        AudioPlayBox(
            modifier = Modifier.fillMaxWidth(),
            data = currentAudio,
            onAlbumBitmap = { bmp ->
                currentAlbumBitmap.value = bmp
            }
        )
        // Below the preview, LabelOption gets onError only while AC3 is checked, and that is the
        // only case where its warning icon shows.
        Spacer(modifier = Modifier.size(16.dp))

        // SUBTITLE
        LabelOption(
            modifier = Modifier.padding(horizontal = 16.dp),
            text = stringResource(R.string.formats),
            onDescription = onDescription,
            onError = if (checkedItem == AudioFormat.AC3) onError else null
        )
        // TABS FORMAT
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // One button per format. A button is disabled when the audio path's extension equals
            // the lowercased title, so a file can't be converted to its own format. For example,
            // extension "mp3" and title "MP3" disable the MP3 button. The checked style is picked
            // by comparing titles, not instances.
            AudioFormat.list.forEach { item ->
                Button(
                    onClick = {
                        checkedItem = item
                    },
                    enabled = viewModel.audioToConvert.value?.path?.extension != item.title.lowercase(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (checkedItem?.title == item.title) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary.copy(
                            alpha = 0.1f
                        ),
                        contentColor = if (checkedItem?.title == item.title) MaterialTheme.colorScheme.background else MaterialTheme.colorScheme.tertiary.copy(
                            alpha = 0.9f
                        ),
                        disabledContainerColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.05f)
                    ),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // The button's content padding is zero, so this horizontal padding alone sets
                    // the button width around the title.
                    Text(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        text = item.title,
                        fontWeight = FontWeight.Black,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        // The weight spacer fills the leftover height so the save button sits at the bottom. On
        // click, that button copies the album bitmap from AudioPlayBox onto the view model's audio
        // object, then passes the audio and the checked format to onSave.
        Spacer(modifier = Modifier.weight(1f))
        // SAVE BUTTON
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            enabled = checkedItem != null,
            onClick = {
                val audio = viewModel.audioToConvert.value
                audio?.albumBitmap = currentAlbumBitmap.value
                onSave.invoke(
                    audio,
                    checkedItem
                )
            },
            content = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    IconUI(
                        modifier = Modifier.size(20.dp),
                        painter = R.drawable.to_file,
                        contentDescription = null
                    )
                    TextUI(
                        text = stringResource(id = R.string.save),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        )
    }
}

/**
 * Draws a section title with a primary accent bar and a help icon that calls onDescription. A
 * second, highlighted warning icon is added only when onError is non-null.
 */
@Composable
fun LabelOption(
    modifier: Modifier,
    text: String,
    onDescription: () -> Unit,
    onError: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 4 dp by 24 dp bar with CircleShape, which rounds its ends into a vertical pill in the
        // primary color.
        Spacer(
            modifier = Modifier
                .height(24.dp)
                .width(4.dp)
                .background(
                    color = MaterialTheme.colorScheme.primary,
                    shape = CircleShape
                )
        )
        Spacer(modifier = Modifier.size(12.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.size(4.dp))
        IconButton(
            onClick = onDescription,
            colors = IconButtonDefaults.iconButtonColors(
                contentColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f)
            ),
            content = {
                IconUI(
                    painter = R.drawable.help,
                    contentDescription = null
                )
            }
        )
        // Shown only when a handler is given, so callers hide the warning simply by passing null.
        if (onError != null) {
            Spacer(modifier = Modifier.size(4.dp))
            IconButton(
                onClick = onError,
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    contentColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                ),
                content = {
                    IconUI(
                        painter = R.drawable.notification_important,
                        contentDescription = null
                    )
                }
            )
        }
    }
}
