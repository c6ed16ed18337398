package com.dalneren.audio.audioconverter.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.ui.components.AppDialog
import com.dalneren.audio.audioconverter.ui.components.EditDialog
import com.dalneren.audio.audioconverter.ui.components.ItemArt
import com.dalneren.audio.audioconverter.ui.components.ScreensTopBar
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel
import com.dalneren.audio.audioconverter.utils.FileUtils
import com.dalneren.audio.audioconverter.utils.toSize
import com.dalneren.audio.audioconverter.utils.toTimer

/**
 * The audios this app converted, each with play/pause and a menu to rename, set as ringtone,
 * share or delete it.
 */
@Composable
fun ConvertedAudioList(onBack: () -> Unit, viewModel: AppViewModel) {
    val context = LocalContext.current
    val mediaDataSourceFactory = remember { mutableStateOf(DefaultDataSource.Factory(context)) }
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    val audioPlaying = rememberAudioPlayingState()
    val errorMediaItem = remember(AudioPlayingStateInit)
    val audioEdit = remember(AudioEditStateInit)
    val audioProgress = remember { mutableFloatStateOf(0f) }
    val isPlaying = remember { mutableStateOf(false) }
    val currentAudioIndex = remember { mutableIntStateOf(-1) }
    val expandedDropdownMenu = remember { mutableStateOf(false) }
    val showDialogEditAudio = remember { mutableStateOf(false) }
    val showDialogDeleteAudio = remember { mutableStateOf(false) }
    val showDialogAskPermissionSetRingtone = remember { mutableStateOf(false) }

    val launcherIntent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(), onLauncherIntentResultReceived
    )
    val onDeleteResult = LauncherEditResultHandler(viewModel, exoPlayer, context, audioPlaying, audioEdit)
    // Once the user approves the system request, the delete is tried again.
    val launcherEditPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            FileUtils.delete(context, audioEdit.value, onDelete = onDeleteResult)
        }
    }

    DisposableEffect(
        Unit,
        effect = rememberAudioListPlayerEffect(exoPlayer, context, audioPlaying, errorMediaItem, audioProgress, isPlaying)
    )
    LaunchedEffect(isPlaying.value) {
        launchAudioProgressUpdates(isPlaying, exoPlayer, audioProgress)
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            ScreensTopBar(
                title = stringResource(R.string.my_converted_audios),
                onBackClicked = ConvertedAudioListBackAction(onBack)
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = ConvertedAudioListContent(
                viewModel, currentAudioIndex, expandedDropdownMenu, audioProgress, audioPlaying,
                isPlaying, exoPlayer, context, mediaDataSourceFactory, errorMediaItem,
                showDialogEditAudio, audioEdit, showDialogAskPermissionSetRingtone, launcherIntent,
                showDialogDeleteAudio
            )
        )
    }

    if (showDialogEditAudio.value) {
        EditDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            placeholder = audioEdit.value?.path?.nameWithoutExtension ?: "",
            title = stringResource(R.string.rename_audio),
            label = stringResource(R.string.name).uppercase(),
            onDismiss = { showDialogEditAudio.value = false },
            onConfirmButton = { newName ->
                showDialogEditAudio.value = false
                audioEdit.value?.let { FileUtils.rename(context, it, newName) }
                viewModel.loadConvertedAudios()
            }
        )
    }

    if (showDialogDeleteAudio.value) {
        AppDialog(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            onDismiss = { showDialogDeleteAudio.value = false },
            onConfirm = {
                showDialogDeleteAudio.value = false
                FileUtils.delete(context, audioEdit.value, EditPermissionLauncher(launcherEditPermission), onDeleteResult)
            },
            title = stringResource(R.string.delete_audio),
            message = stringResource(R.string.do_you_really_want_to_delete),
            btnComfirmText = stringResource(R.string.delete)
        )
    }

    if (showDialogAskPermissionSetRingtone.value) {
        AppDialog(
            modifier = Modifier.fillMaxWidth(),
            onDismiss = { showDialogAskPermissionSetRingtone.value = false },
            onConfirm = {
                showDialogAskPermissionSetRingtone.value = false
                launcherIntent.launch(
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.packageName))
                )
            },
            title = stringResource(R.string.permission_is_required),
            message = stringResource(R.string.setting_ringtone_permission),
            btnComfirmText = stringResource(R.string.grant)
        )
    }
}

/**
 * One converted audio: art with the playing progress ring, name, "duration | EXT | size", the
 * play/pause button and the options button that opens [content], the row's menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AudioItemWithOption(
    modifier: Modifier,
    audioData: MediaStoreData,
    progressValue: Float,
    audioPlaying: MediaStoreData?,
    isPlaying: Boolean,
    playOnClick: (MediaStoreData) -> Unit,
    selectAudioOnLongClick: (MediaStoreData) -> Unit,
    content: @Composable () -> Unit
) {
    val isCurrent = audioPlaying?.uri == audioData.uri
    Row(
        modifier = modifier
            .combinedClickable(
                onClick = { playOnClick(audioData) },
                onLongClick = { selectAudioOnLongClick(audioData) }
            )
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(contentAlignment = Alignment.Center) {
            ItemArt(data = audioData)
            if (isCurrent) {
                CircularProgressIndicator(
                    progress = { progressValue / audioData.duration },
                    modifier = Modifier.size(48.dp),
                    strokeWidth = 2.dp
                )
            }
        }
        Spacer(modifier = Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = audioData.displayName ?: stringResource(R.string.unknown),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "${audioData.duration.toTimer} | ${audioData.path?.extension?.uppercase()} | ${audioData.path?.length()?.toSize}",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1
            )
        }
        IconButton(onClick = { playOnClick(audioData) }) {
            Icon(
                painter = painterResource(
                    if (isPlaying && isCurrent) R.drawable.round_pause_24 else R.drawable.round_play_arrow_24
                ),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        }
        Box {
            IconButton(onClick = { selectAudioOnLongClick(audioData) }) {
                Icon(Icons.Rounded.MoreVert, contentDescription = stringResource(R.string.more_options))
            }
            content()
        }
    }
}

@Composable
fun DropdownMenuOption(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismissRequest, modifier = modifier, content = content)
}

@Composable
fun DropdownMenuAudioItem(icon: Painter, text: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text) },
        leadingIcon = { Icon(painter = icon, contentDescription = null) },
        onClick = onClick
    )
}

val NoAudioItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.no_audio_found),
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
        style = MaterialTheme.typography.titleMedium
    )
}

val DeleteOptionText: @Composable () -> Unit = {
    Text(stringResource(R.string.delete))
}

val DeleteOptionIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.round_delete_24), contentDescription = null)
}
