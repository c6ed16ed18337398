/*
 * Shows the result screen for the audio file held in viewModel.convertedAudio: a player, its name
 * and path, and four actions that set it as a ringtone or share it to WhatsApp, Telegram or any
 * app. Every share and settings intent goes through one activity-result launcher whose result is
 * ignored. Two saveable flags, declared at the top and read at the end, decide which dialog is
 * composed after the Scaffold. A native ad fills the bottom of the screen unless the purchase
 * check reports ad-free access.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.billing.PurchaseManager
import com.dalneren.audio.audioconverter.ui.components.AdmobNative
import com.dalneren.audio.audioconverter.ui.components.AppDialog
import com.dalneren.audio.audioconverter.ui.components.AudioPlayBox
import com.dalneren.audio.audioconverter.ui.components.ScreensTopBar
import com.dalneren.audio.audioconverter.ui.components.ShareButton
import com.dalneren.audio.audioconverter.ui.theme.Ringtone
import com.dalneren.audio.audioconverter.ui.theme.WhatsApp
import com.dalneren.audio.audioconverter.ui.theme.Telegram
import com.dalneren.audio.audioconverter.ui.theme.Others
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel
import com.dalneren.audio.audioconverter.utils.CommonUtil

/**
 * The three callbacks come from the top bar: onBack from its back arrow, onHome from the home icon
 * and onConvertedAudioList from the list icon. convertedAudio.value is read afresh on each
 * recomposition. When it is null, the texts fall back to the unknown string and a null uri is
 * passed to every CommonUtil call.
 */
@Composable
fun ConvertedAudio(
    viewModel: AppViewModel,
    onBack:  () -> Unit,
    onHome:  () -> Unit,
    onConvertedAudioList:  () -> Unit
){
    val context = LocalContext.current;
    // One StartActivityForResult launcher is shared by the share buttons and both dialogs. Its
    // callback is empty, so returning from the launched activity changes nothing on this screen.
    val  launcher= rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { result ->
        // Handle the result if needed
    }
    // Variable to track if the app to share is installed or not to show dialog
    var showDialogAppNotInstalled by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps both dialog flags across configuration changes, so a dialog that was
    // open is shown again after, for example, a rotation.
    var showDialogAskPermissionSetRingtone by rememberSaveable { mutableStateOf(false) }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            ScreensTopBar(stringResource(R.string.audio_conversion),
                    actions = {
                        IconButton(onClick = onConvertedAudioList) {
                            // The list icon has a content description, so screen readers can
                            // announce the converted-audio list action.
                            Icon(painter = painterResource(R.drawable.ic_list) , contentDescription = stringResource(R.string.converted_audio_list))
                        }
                        Spacer(Modifier.width(4.dp))

                        IconButton(onClick = { onHome() }) {
                            Icon(Icons.Default.Home, contentDescription = null)
                        }
                        Spacer(Modifier.width(14.dp))
                    }
                , onBackClicked = { onBack() })
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This inner column is tinted with the tertiary colour at 10% alpha. It groups the
            // player, the file details and the action buttons apart from the ad area below.
            Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // AudioPlayBox gets the current converted audio as is, which may be null.
                AudioPlayBox(modifier = Modifier.fillMaxWidth(), data = viewModel.convertedAudio.value)
                Spacer(Modifier.size(16.dp))
                // The unknown string is shown when there is no converted audio or its displayName
                // is null.
                Text(
                    text = viewModel.convertedAudio.value?.displayName ?: stringResource(R.string.unknown),
                    modifier = Modifier.padding(start = 16.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                // This row puts the path label and the path value side by side, indented to line
                // up with the name above.
                Row(
                modifier = Modifier
                    .padding(start = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                        text = stringResource(R.string.path),
                        style = MaterialTheme.typography.titleSmall
                            .copy(color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f)))
                Spacer(Modifier.size(4.dp))
                // The path is shown as an absolute path. It falls back to the unknown string when
                // the audio or its path is null.
                Text(
                    text = viewModel.convertedAudio.value?.path?.absolutePath ?: stringResource(R.string.unknown),
                    style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f)))
                }
                // This 16dp spacer separates the file details from the row of action buttons
                // below.
                Spacer(Modifier.size(16.dp))
                // SpaceBetween spreads the four action buttons across the full width, with the
                // first and last at the row's padded edges.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Set-as-ringtone passes the uri to CommonUtil.setAsRingtone. Its trailing
                    // lambda only raises the permission-dialog flag, and the dialog itself is
                    // composed only on API 23 (M) and above.
                    ShareButton(
                    iconPainter = painterResource(R.drawable.round_notifications_active_24),
                        text = stringResource(R.string.set_as_ringtone),
                        color = Ringtone,
                        contentDescription = stringResource(R.string.set_as_ringtone),
                        onClick = {
                            CommonUtil.setAsRingtone(context, viewModel.convertedAudio.value?.uri){
                                showDialogAskPermissionSetRingtone = true
                            }

                        }
                )
                    // The WhatsApp button first checks that the app is installed, then either
                    // opens the not-installed dialog or launches a share.
                    ShareButton(
                    iconPainter = painterResource(R.drawable.ic_round_whatsapp_24),
                        text = stringResource(R.string.whatsapp),
                        color = WhatsApp,
                        contentDescription = stringResource(R.string.share_with_whatsapp),
                        onClick = {
                            if (!CommonUtil.isWhatsAppInstalled(context)) {
                                // Nothing is launched here. The not-installed dialog appears
                                // below, and it offers a generic share instead.
                                showDialogAppNotInstalled = true
                            } else {
                                // A PACKAGE_WHATSAPP intent is built by shareFile and then started
                                // through the shared launcher.
                                val intent = CommonUtil.shareFile(context, CommonUtil.PACKAGE_WHATSAPP, viewModel.convertedAudio.value?.uri)
                                launcher.launch(intent)
                            }
                        }
                    )

                    // The Telegram button follows the same check-then-share path as WhatsApp,
                    // using the Telegram install check and PACKAGE_TELEGRAM.
                    ShareButton(
                    iconPainter = painterResource(R.drawable.ic_telegram),
                        text = stringResource(R.string.telegram),
                        color = Telegram,
                        contentDescription = stringResource(R.string.share_with_telegram),
                        onClick = {
                            if (!CommonUtil.isTelegramInstalled(
                                    context
                                )
                            ) {
                                showDialogAppNotInstalled = true
                            } else {
                                val intent = CommonUtil.shareFile(context, CommonUtil.PACKAGE_TELEGRAM, viewModel.convertedAudio.value?.uri)
                                launcher.launch(intent)
                            }
                        }
                    )
                    // Others calls shareFile with no package name, so the package argument takes
                    // its default. The not-installed dialog's confirm button makes the same call.
                    ShareButton(
                    iconPainter = painterResource(R.drawable.round_share_24),
                        text = stringResource(R.string.others),
                        color = Others,
                        contentDescription = stringResource(R.string.share_with_others),
                        onClick = {
                            val intent = CommonUtil.shareFile(context, uri = viewModel.convertedAudio.value?.uri)
                            launcher.launch(intent)
                        }
                    )
                }
            }
            // The ad box, together with its weighted spacer, is composed only when isAccessAdFree
            // returns false.
            if(PurchaseManager.isAccessAdFree(context) == false) {
                // weight(1f) in the outer Column takes up the space left over, which pushes the ad
                // box to the bottom of the screen.
                Spacer(Modifier.weight(1f))
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 16.dp),
                    contentAlignment = Alignment.TopStart
                ){
                    // The native ad is given enabled = false while viewModel.isShowingOpenAd is
                    // true. The ad unit id comes from a string resource.
                    AdmobNative(
                        adUnitId = stringResource(R.string.ad_native_save),
                        enabled = !viewModel.isShowingOpenAd)
                }
            }
        }
    }
    // Show dialog to ask for permission to set ringtone
    if (showDialogAskPermissionSetRingtone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // On confirm, an ACTION_MANAGE_WRITE_SETTINGS intent with a package: URI for this app is
        // started through the shared launcher. Because the launcher ignores the result, setting
        // the ringtone does not retry after the user comes back from settings. Confirm and dismiss
        // both clear the flag.
        AppDialog(
            modifier = Modifier.fillMaxWidth(),
            onDismiss = {
                showDialogAskPermissionSetRingtone = false
            },
            onConfirm = {
                val myIntent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                myIntent.data = Uri.parse("package:" + context.packageName)
                launcher.launch(myIntent)
                showDialogAskPermissionSetRingtone = false
            },
            title = stringResource(R.string.permission_is_required),
            message =  stringResource(R.string.setting_ringtone_permission),
            btnComfirmText = stringResource(R.string.grant),
        )
    }
    // Dialog composable
    if (showDialogAppNotInstalled) {
        // One dialog serves both the WhatsApp and Telegram buttons. Confirming shares through the
        // same call as the Others button, with no package name. Both paths clear the flag.
        AppDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            onDismiss = {
                // Hide the dialog
                showDialogAppNotInstalled = false
            },
            onConfirm = {
                val intent = CommonUtil.shareFile(context, uri = viewModel.convertedAudio.value?.uri)
                launcher.launch(intent)
                showDialogAppNotInstalled = false
            },
            title = stringResource(R.string.app_not_installed),
            message = stringResource(R.string.app_not_installed_message),
            btnComfirmText = stringResource(R.string.share_with_other),
        )
    }
}
