/*
 * Shows the folders held by the view model as a scrollable list, and returns the one the user
 * picks. Each row shows the folder's name and path with an album image. The image starts as a
 * placeholder and is swapped for the folder thumbnail's embedded picture, which is read on the IO
 * dispatcher. Tapping a row hands that folder to the view model's loadFolders and then leaves
 * through the same onBack callback that the top bar's close icon uses.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.ui.components.ScreensTopBar
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel
import com.dalneren.audio.audioconverter.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * onBack serves both to dismiss the screen without a choice and to leave after a choice.
 */
@Composable
fun AudioFolderListScreen(onBack: () -> Unit, viewModel: AppViewModel) {
    // The top bar's button shows a close icon rather than a back arrow, but it still calls onBack.
    Scaffold(modifier = Modifier.fillMaxSize(),
        topBar = {
            ScreensTopBar(
                title = stringResource(id = R.string.album),
                onBackClicked = { onBack() },
                backIconButton = Icons.Rounded.Close
            )
        },
        content = { innerPadding ->
            val audioFolders = viewModel.audioFolders

            val context = LocalContext.current
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The scaffold's inner padding goes on the list itself, so the first row starts
                // below the top bar while the Column still fills the whole screen.
                LazyColumn(
                    modifier = Modifier
                        .padding(innerPadding)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // When the folder list is empty, no items are added and the list stays blank,
                    // with no empty-state message.
                    audioFolders.takeIf { it.isNotEmpty() }?.let { folders ->
                        items(folders) { folder ->
                            var albumBitmap by remember {
                                // The starting image depends on the thumbnail's string form. If it
                                // is empty, takeIf keeps it and the static placeholder is used. If
                                // it is not empty, takeIf gives null, so the loading placeholder
                                // shows until the effect below replaces it.
                                mutableStateOf(
                                    folder.thumbnail.takeIf { it.toString().isEmpty() }
                                        ?.let { placeholderAlbumBitmap() }
                                        ?: placeholderAlbumLoadingBitmap()
                                )
                            }
                            // Load the embedded album art off the main thread
                            LaunchedEffect(folder) {
                                // This runs in the effect's own scope, so the load is cancelled
                                // when the row scrolls out or gets another folder.
                                albumBitmap = withContext(Dispatchers.IO) {
                                    // Only the first value the flow emits is used. A null result
                                    // is replaced by the static placeholder, so the loading image
                                    // does not stay on screen.
                                    FileUtils.getEmbeddedPicture(
                                        context,
                                        folder.thumbnail
                                    ).first()
                                } ?: placeholderAlbumBitmap()
                            }
                            // loadFolders runs before onBack, so the view model already has the
                            // chosen folder when the screen is left.
                            InfoRow(
                                horizontalArrangement = Arrangement.spacedBy(16.dp),
                                modifier = Modifier
                                    .clickable(
                                        onClick = {
                                            viewModel.loadFolders(folder)
                                            onBack()
                                        }
                                    )
                                    .fillMaxWidth(),
                                albumBitmap = albumBitmap.asImageBitmap(),
                                albumBitmapDescription = folder.name,
                                title = folder.name,
                                subtitle = folder.path,
                            )
                        }
                    }
                }
            }
        }
    )
}
