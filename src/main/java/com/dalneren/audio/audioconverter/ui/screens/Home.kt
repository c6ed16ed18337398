/*
 * Builds the home screen: two buttons that open the audio list or the converted audios, an ad and
 * purchase section, and handling for audio shared into the app. Both buttons and the share handler
 * take the same path when read/write permission is missing. They store an OPTION_* value in
 * accessRequest and launch the multi-permission request, or open a settings dialog once
 * requestPermissionManager reports enough denials. The permission callback and the settings-result
 * callback read accessRequest to decide where to go. Flows from PurchaseViewModel decide whether
 * the ad section is shown and drive the purchase toast.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.appbrain.AppBrain
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.billing.PurchaseManager
import com.dalneren.audio.audioconverter.ui.components.AdmobNative
import com.dalneren.audio.audioconverter.ui.components.AppDialog
import com.dalneren.audio.audioconverter.ui.components.MainGradientButton
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel
import com.dalneren.audio.audioconverter.ui.viewmodel.PurchaseViewModel
import com.dalneren.audio.audioconverter.utils.PermissionUtils
import com.dalneren.audio.audioconverter.utils.RequestPermissionManager
import kotlinx.coroutines.launch

/**
 * These values are stored in accessRequest.
 */
const val OPTION_CONVERSION = 0
/**
 * Each value picks one branch in the permission callback, in the settings-result callback and in
 * the share effect.
 */
const val OPTION_MY_CREATIONS = 1
const val OPTION_SHARED_AUDIO = 2

/**
 * Navigation is left to the caller through the three lambdas, and the permission denial count
 * lives in requestPermissionManager, so the screen itself only holds short-lived UI flags in
 * remember.
 */
@Composable
fun HomeScreen(
    intent: Intent,
    viewModel: AppViewModel,
    viewModelPurchase: PurchaseViewModel = viewModel(),
    onOpenAudioList: () -> Unit,
    onMyCreations: () -> Unit,
    onChooseAudio: () -> Unit,
    requestPermissionManager: RequestPermissionManager
) {

    val ctx = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    val isNewPurchaseAcknowledged = viewModelPurchase.isNewPurchaseAcknowledged.collectAsState()
    // Until the flow emits, alreadyBought reads false, so the ad section appears on first
    // composition and goes away once a purchase is reported.
    val alreadyBought: State<Boolean> = viewModelPurchase.alreadyBought.collectAsState(initial = false)

    var buyButtonWasClicked by remember { mutableStateOf(false) }
    var showPurchaseErrorDialog by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegated var so the object itself can be handed
    // to HomeScreenBuyRemoveAds, which can then raise the dialog from outside this function.
    val showPurchaseErrorInternetDialog = remember { mutableStateOf(false) }

    // Restarts whenever either purchase value changes. It acts only after a buy click: it shows a
    // toast when a purchase is reported, or flags the error dialog when the purchase is neither
    // acknowledged nor bought, clearing the click flag so the error fires once.
    LaunchedEffect(key1 = isNewPurchaseAcknowledged.value, key2 = alreadyBought.value) {
        if (alreadyBought.value && buyButtonWasClicked) {
            Toast.makeText(ctx, R.string.congratulations, Toast.LENGTH_SHORT).show()
        }
        if (buyButtonWasClicked && !isNewPurchaseAcknowledged.value && !alreadyBought.value) {
            showPurchaseErrorDialog = true
            buyButtonWasClicked = false
        }
    }

    // Drives the AppDialog that sends the user to the app's system settings page.
    val showRequestPermissionDialog = remember { mutableStateOf(false) }
    // Nothing in this screen resets this flag, so the permission callback triggers at most one
    // navigation for the life of this composition.
    val alreadyGoneAnotherScreen = remember { mutableStateOf(false) }
    // This records which button asked for permission, so the result callbacks know where to
    // navigate.
    var accessRequest = remember { mutableIntStateOf(OPTION_CONVERSION) }
    // Set once the permission asked for a shared audio is granted, which runs the share effect
    // again.
    val sharedAudioAllowed = remember { mutableStateOf(false) }

    // Receives a map of permission to granted from the system prompt started by either button or
    // by the share effect.
    val launcherStoragePermission =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestMultiplePermissions()) { permissionsMap ->
            var allGranted = true
            // The route check sits inside the loop and runs once per entry. With two permissions
            // both granted, the first entry navigates and sets alreadyGoneAnotherScreen, so the
            // second entry skips it.
            permissionsMap.forEach { (permission, isGranted) ->
                if (PermissionUtils.READ_WRITE_FILES_PERMISSIONS.contains(permission) && !isGranted) {
                    allGranted = false
                }
                // Requires a non-empty map in which every value is true, not just the read/write
                // permissions, before any navigation.
                if (allGranted && !permissionsMap.isEmpty() && permissionsMap.values.all { it }) {
                    // READ_AUDIO_PERMISSION must also be held. loadFolders runs for all three
                    // routes, including the shared-audio one, before it flips sharedAudioAllowed.
                    if (!alreadyGoneAnotherScreen.value && (PermissionUtils.hasPermission(ctx, PermissionUtils.READ_AUDIO_PERMISSION))) {
                        viewModel.loadFolders()
                        if (accessRequest.intValue == OPTION_CONVERSION) {
                            alreadyGoneAnotherScreen.value = true
                            onOpenAudioList()
                        }
                        else if (accessRequest.intValue == OPTION_MY_CREATIONS) {
                            alreadyGoneAnotherScreen.value = true
                            onMyCreations()
                        }
                        else if (accessRequest.intValue == OPTION_SHARED_AUDIO) {
                            alreadyGoneAnotherScreen.value = true
                            sharedAudioAllowed.value = true
                        }
                    }
                }
            }
            // Each refusal adds to the stored denial count. Once alreadyAskedPermission reports
            // true for that key, the user is offered the settings dialog instead of another
            // prompt.
            if (!allGranted) {
                requestPermissionManager.increaseDenial(RequestPermissionManager.DENIED_REQUEST_AUDIO_COUNT_KEY)
                if (requestPermissionManager.alreadyAskedPermission(RequestPermissionManager.DENIED_REQUEST_AUDIO_COUNT_KEY)) {
                    showRequestPermissionDialog.value = true
                }
            }
        }

    // One-shot guard so returning from settings more than once navigates only the first time.
    val settingAlreadyOpen = remember { mutableStateOf(false) }
    // The ActivityResult is ignored; permission is checked again directly, since leaving the
    // settings page carries no grant result.
    val launcherStorageSettingPermission =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) {
            if (!settingAlreadyOpen.value && PermissionUtils.hasReadWritePermission(ctx)) {
                settingAlreadyOpen.value = true
                // Unlike the permission callback, loadFolders runs only in the two navigation
                // branches. The shared-audio branch just re-triggers the share effect, which loads
                // the shared Uri itself.
                if (accessRequest.intValue == OPTION_CONVERSION) {
                    viewModel.loadFolders()
                    onOpenAudioList()
                }
                else if (accessRequest.intValue == OPTION_MY_CREATIONS) {
                    viewModel.loadFolders()
                    onMyCreations()
                }
                else if (accessRequest.intValue == OPTION_SHARED_AUDIO) {
                    sharedAudioAllowed.value = true
                }
            }
        }

    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        topBar = ScreenSlots.homeTopBar
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                MainGradientButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        if (PermissionUtils.hasReadWritePermission(ctx)) {
                            onOpenAudioList()
                        } else {
                            if (!requestPermissionManager.alreadyAskedPermission(RequestPermissionManager.DENIED_REQUEST_AUDIO_COUNT_KEY)) {
                                // accessRequest is set before launch because the callback runs
                                // later and reads it to choose the route.
                                accessRequest.intValue = OPTION_CONVERSION
                                launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
                            } else {
                                // Once alreadyAskedPermission reports true for the key, the system
                                // request is no longer launched from here; the dialog leads to app
                                // settings instead.
                                showRequestPermissionDialog.value = true
                            }
                        }
                    },
                    text = stringResource(R.string.select_audio).uppercase(),
                    iconPainter = painterResource(id = R.drawable.ic_audio_converter),
                    iconSize = 38.dp
                )
                Spacer(modifier = Modifier.size(16.dp))
                // Same permission path as the first button, but it records OPTION_MY_CREATIONS so
                // both callbacks open the converted audios.
                MainGradientButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        if (PermissionUtils.hasReadWritePermission(ctx)) {
                            onMyCreations()
                        } else {
                            if (!requestPermissionManager.alreadyAskedPermission(RequestPermissionManager.DENIED_REQUEST_AUDIO_COUNT_KEY)) {
                                accessRequest.intValue = OPTION_MY_CREATIONS
                                launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
                            } else {
                                showRequestPermissionDialog.value = true
                            }
                        }
                    },
                    text = stringResource(R.string.my_converted_audios),
                    iconPainter = painterResource(id = R.drawable.ic_my_converted_audios),
                    colors = listOf(MaterialTheme.colorScheme.tertiary)
                )
            }
            // Shown only when PurchaseManager.isAccessAdFree returns false and the purchase flow
            // has not reported a purchase. Either condition alone hides both the options row and
            // the native ad.
            if (PurchaseManager.isAccessAdFree(ctx) == false && !alreadyBought.value) {
                Spacer(modifier = Modifier.size(16.dp))
                MoreOptions(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    onRemoveAds = HomeScreenBuyRemoveAds(coroutineScope, viewModelPurchase, ctx, showPurchaseErrorInternetDialog))
                Spacer(modifier = Modifier.size(50.dp))
                // The native ad is disabled while viewModel.isShowingOpenAd is true.
                AdmobNative(
                    modifier = Modifier
                        .padding(horizontal = 16.dp),
                    adUnitId = stringResource(id = R.string.ad_native_main),
                    enabled = !viewModel.isShowingOpenAd
                )
            }
        }

    }
    if (showRequestPermissionDialog.value) {
        // Confirming opens this package's app-details settings page through
        // launcherStorageSettingPermission, so returning from it runs the settings-result check.
        // The message wording is chosen by whether READ_VIDEOS_PERMISSION equals READ_MEDIA_VIDEO.
        AppDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            onDismiss = {
                showRequestPermissionDialog.value = false
            },
            onConfirm = {
                showRequestPermissionDialog.value = false
                val uri = Uri.fromParts("package", ctx.packageName, null)
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = uri
                }
                launcherStorageSettingPermission.launch(intent)
            },
            btnComfirmText = stringResource(id = R.string.open_settings),
            title = stringResource(id = R.string.permission_is_required),
            message = stringResource(
                id = if (PermissionUtils.READ_VIDEOS_PERMISSION == Manifest.permission.READ_MEDIA_VIDEO) R.string.explanation_how_to_grant_permission_audio
                else R.string.explanation_how_to_grant_permission_files
            )
        )
    }

    // Only a dismiss action is given, so this dialog just informs and then closes.
    if (showPurchaseErrorInternetDialog.value) {
        AppDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            onDismiss = {
                showPurchaseErrorInternetDialog.value = false
            },
            title = stringResource(id = R.string.purchase_unavailable),
            message = stringResource(id = R.string.purchase_unavailable_message)
        )
    }

    // Runs on first composition and again when the intent changes or sharedAudioAllowed changes.
    // That is how a grant from either callback resumes the pending share.
    LaunchedEffect(key1 = intent, key2 = sharedAudioAllowed.value) {
        if (intent.action == Intent.ACTION_SEND) { // User has shared a file
           // On API 33 and above the typed getParcelableExtra overload is used, and on older
           // versions the untyped one. Either way the result is cast with as? Uri, so a missing or
           // non-Uri extra leaves nothing to do.
           val uri: Uri? = (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Parcelable::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM)
            }) as? Uri
            uri?.let {
                if (PermissionUtils.hasReadWritePermission(ctx)) {
                    viewModel.loadMediaStoreDataFromUri(uri)
                    onChooseAudio()
                    // Clearing the action means a later run of this effect on the same Intent
                    // object skips the share branch, so the shared file is not opened twice.
                    intent.action = null
                } else {
                    // Once the permission is granted, the result sets sharedAudioAllowed and this
                    // effect opens the shared audio.
                    accessRequest.intValue = OPTION_SHARED_AUDIO
                    // Uses the same denial-count check as the buttons. accessRequest was already
                    // set above, so a grant sets sharedAudioAllowed and this effect runs again.
                    if (!requestPermissionManager.alreadyAskedPermission(RequestPermissionManager.DENIED_REQUEST_AUDIO_COUNT_KEY)) {
                        launcherStoragePermission.launch(PermissionUtils.READ_WRITE_FILES_PERMISSIONS)
                    } else {
                        showRequestPermissionDialog.value = true
                    }
                }
            }
        }
    }

}

/**
 * The caller's modifier goes on both rows, so its horizontal padding lines up the header with the
 * buttons. In the button row, the two buttons take weight 1f each and share the width left after
 * the 12dp spacer.
 */
@Composable
fun MoreOptions(modifier: Modifier, onRemoveAds: () -> Unit) {
    Column {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = stringResource(id = R.string.more_options),
                style = MaterialTheme.typography.titleMedium.copy(
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
            ))
            Spacer(modifier = Modifier.size(8.dp))
            // weight(1f) stretches this 1dp line over the width left after the label. The end-only
            // rounded shape tapers its right tip.
            Spacer(
                modifier = Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(
                        MaterialTheme.colorScheme.onBackground.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(topEndPercent = 100, bottomEndPercent = 100)
                    ))
        }
        Spacer(modifier = Modifier.size(8.dp))
        Row(
            modifier = modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OfferwallButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f))
            Spacer(modifier = Modifier.size(12.dp))
            MoreOptionButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                onClick = onRemoveAds,
                text = stringResource(id = R.string.remove_ads),
                iconPainter = painterResource(id = R.drawable.ic_adremoval)
            )
        }
    }
}

/**
 * Wraps an inflated CardView in AndroidView and registers it with AppBrain as the offer-wall click
 * target. 106dp is turned into pixels because ViewGroup.LayoutParams takes pixels; at density 2.0
 * that gives 212px. The factory runs only when the view is created and there is no update block,
 * so the tertiary colour is captured once. If AppBrain init or registration throws, the error is
 * printed and the plain card is still returned.
 */
@Composable
fun OfferwallButton(
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val heightPx = with(density) { 106.dp.roundToPx() }
    val tertiary = MaterialTheme.colorScheme.tertiary
    AndroidView(factory = { context ->
        val adContainerView = LayoutInflater.from(context).inflate(R.layout.view_button, null, false) as CardView
        adContainerView.setCardBackgroundColor(tertiary.toArgb())
        adContainerView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightPx,
        )

        try {
            AppBrain.init(context)

            // Make the ad container clickable.
            AppBrain.getAds().setOfferWallClickListener(context, adContainerView, View.OnClickListener { })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        return@AndroidView adContainerView
    }, modifier = modifier,)
}

/**
 * A transparent Surface takes the click, and the tertiary box with 10dp corners inside it draws
 * the button. The column is a fixed 100dp tall with a white icon above white text, and the text
 * doubles as the icon's content description. attribuitions is placed after the column in the Box,
 * so anything it draws stacks on top of the button content.
 */
@Composable
fun MoreOptionButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    text: String = "",
    iconPainter: Painter,
    attribuitions: @Composable () -> Unit = {}
) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        color = Color.Transparent
    ) {
        Box(modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.tertiary,
                RoundedCornerShape(10.dp))
        ) {
            Column(
                modifier = Modifier
                    .height(100.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    painter = iconPainter,
                    contentDescription = text,
                    tint = Color.White
                )
                Spacer(modifier = Modifier.size(4.dp))
                Text(text = text,
                    color = Color.White
                )
            }
            attribuitions()
        }
    }
}
