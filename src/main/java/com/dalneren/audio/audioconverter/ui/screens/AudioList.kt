/*
 * Shows a searchable list of audio files with inline preview playback, and lets the user pick one
 * or open a folder chooser. AudioListScreen owns one ExoPlayer and the playback state shared
 * across rows: the current audio, its progress, the playing flag and the item that failed. It
 * filters the view model's audios through audioSearch and passes the result and that state to
 * AudioListContent to fill the list. AudioItem draws one row, loading embedded album art off the
 * main thread and showing a progress ring and pause icon only for the audio held in audioPlaying.
 * A player listener and a 100 ms polling loop keep the state in step with the player, which is
 * released when the screen leaves composition.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.GlideSubcomposition
import com.bumptech.glide.integration.compose.RequestState
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.ui.components.ItemListLoading
import com.dalneren.audio.audioconverter.ui.components.ScreensTopBar
import com.dalneren.audio.audioconverter.ui.components.SearchTopBar
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel
import com.dalneren.audio.audioconverter.utils.toSize
import com.dalneren.audio.audioconverter.utils.toTimer
import com.valentinilk.shimmer.shimmer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.io.extension
import kotlin.text.startsWith

@Composable
fun AudioListScreen(
    onBack: () -> Unit,
    onOpenFolderList: () -> Unit,
    onChooseAudio: () -> Unit,
    viewModel: AppViewModel
) {
    // This scope lives as long as the screen, not the effect that uses it, so coroutines launched
    // from it outlive the LaunchedEffect block that starts them.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    val audios = viewModel.audios

    val openSearchQuery = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }

    // The factory is read only once, when the player below is built, so assigning a new factory to
    // this state later does not change the player's data source.
    val mediaDataSourceFactory = remember { mutableStateOf(DefaultDataSource.Factory(context)) }
    // One player is built per screen lifetime and reused for every row; it is released in the
    // DisposableEffect's onDispose, so it must not be used after the screen is disposed.
    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(mediaDataSourceFactory.value))
            .build()
    }

    // Holds the audio the player was last asked to play. Rows compare its uri with their own to
    // decide whether to show the progress ring and pause icon.
    val audioPlaying = rememberSaveable {
        mutableStateOf<MediaStoreData?>(null)
    }

    // Playback position copied from player.currentPosition by the polling loop below, in the
    // player's milliseconds.
    val audioProgress = remember { mutableFloatStateOf(0f) }
    val isPlaying = remember { mutableStateOf(false) }
    // Set by the player listener to the audio that was playing when a playback error came in; it
    // is passed on to AudioListContent.
    val errorMediaItem = remember { mutableStateOf<MediaStoreData?>(null) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            if (openSearchQuery.value) {
                // Closing the search bar also clears the query, so audioSearch returns the full
                // list again once the normal top bar is back.
                SearchTopBar(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    onCloseClick = {
                        openSearchQuery.value = false
                        searchQuery.value = ""
                    }
                )
            } else {
                ScreensTopBar(
                    title = stringResource(R.string.select_the_audio),
                    actions = {
                        IconButton(onClick = { openSearchQuery.value = true }) {
                            Icon(
                                imageVector = Icons.Rounded.Search,
                                contentDescription = null
                            )
                        }
                    },
                    onBackClicked = { onBack() }
                )
            }
        },
        content = { paddingValues ->
            val expanded = remember { mutableStateOf(false) }

            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Filtering runs on every recomposition of this column, so each query keystroke
                // re-filters the whole list from viewModel.audios.
                val filteredAudios = audioSearch(audios, searchQuery.value)
                // With items present they are spaced 12dp apart and start-aligned; with none, the
                // single empty or loading item is centred both ways.
                val shouldApplySpacers = filteredAudios.isNotEmpty()

                // weight(1f) lets the list take all height left over after the folder bar below
                // it, which keeps that bar pinned to the bottom of the screen.
                LazyColumn(
                    modifier = Modifier
                        .padding(paddingValues)
                        .weight(1f)
                        .fillMaxWidth(),
                    verticalArrangement = if (shouldApplySpacers) Arrangement.spacedBy(12.dp) else Arrangement.Center,
                    horizontalAlignment = if (filteredAudios.isNotEmpty()) Alignment.Start else Alignment.CenterHorizontally,
                    userScrollEnabled = !viewModel.isAudiosLoading,
                    content = AudioListContent(
                        filteredAudios, viewModel, audioProgress, audioPlaying, isPlaying, player, context,
                        mediaDataSourceFactory, errorMediaItem,
                        onChooseAudio = {
                            player.pause()
                            onChooseAudio()
                        },
                        emptyListItem = NoAudioItem,
                        loadingItem = { ItemListLoading() }
                    )
                )

                // Bottom bar that shows the current folder and opens the folder list.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(
                            elevation = 1.dp,
                            spotColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f)
                        ),
                ) {
                    // indication = null removes the ripple; Role.Button keeps the row announced as
                    // a button by accessibility services.
                    Row(
                        modifier = Modifier
                            .padding(16.dp)
                            .wrapContentSize()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                role = Role.Button,
                                onClick = {
                                    expanded.value = !expanded.value
                                    onOpenFolderList()
                                }
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_folder),
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                        // Falls back to the all-audios label when currentFolder is null.
                        Text(
                            text = viewModel.currentFolder?.name ?: stringResource(
                                R.string.all_audios
                            ),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The arrow is rotated 180 degrees while expanded is false and upright
                        // while it is true, and flips on every tap of the row.
                        Icon(
                            imageVector = Icons.Rounded.ArrowDropDown,
                            contentDescription = null,
                            modifier = Modifier.rotate(if (expanded.value) 0f else 180f),
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }

            DisposableEffect(Unit) {
                // Pushes player events into Compose state so rows recompose when playback starts,
                // stops, ends or fails.
                val listener = object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) {
                        // Changing isPlaying restarts the LaunchedEffect below, which starts or
                        // ends the position polling.
                        isPlaying.value = playing
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED) {
                            // When a track ends, the progress drops back to zero, so its ring
                            // empties.
                            audioProgress.floatValue = 0f
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Records whichever audio was current when the error came in, not the
                        // media item carried by the exception.
                        errorMediaItem.value = audioPlaying.value
                    }
                }
                player.addListener(listener)

                // Removing the listener before release stops it from writing state once the screen
                // is gone.
                onDispose {
                    player.removeListener(listener)
                    player.release()
                }
            }

            LaunchedEffect(isPlaying.value) {
                // Each time isPlaying becomes true a new loop starts; when it turns false the
                // running loop ends at its next check, within about 100 ms.
                coroutineScope.launch {
                    // Poll the playback position while audio is playing
                    while (isPlaying.value) {
                        // At 100 ms per pass the position is refreshed about ten times a second,
                        // which is how smoothly the progress ring moves.
                        audioProgress.floatValue = player.currentPosition.toFloat()
                        delay(100)
                    }
                }
            }
        }
    )
}

/**
 * The row is stateless about playback: it gets the shared progress, playing flag and current audio
 * from its caller and reports taps through onPlay and onChooseAudio.
 */
@Composable
fun AudioItem(
    modifier: Modifier,
    audio: MediaStoreData,
    audioProgress: Float,
    isPlaying: Boolean,
    onPlay: (MediaStoreData) -> Unit,
    audioPlaying: MediaStoreData?,
    onChooseAudio: (MediaStoreData) -> Unit
) {
    val context = LocalContext.current

    // Starts null, so the first frames render the art slot before decoding finishes.
    val albumBitmap = remember { mutableStateOf<Bitmap?>(null) }

    LaunchedEffect(audio.uri) {
        // Reading metadata does file I/O, so it runs on the IO dispatcher. Keying on the uri makes
        // a reused row load the art of its new audio and cancels the load of its old one.
        albumBitmap.value = withContext(Dispatchers.IO) {
            // Read the embedded album art of the audio file
            val retriever = MediaMetadataRetriever()
            // Any failure to open or read the file yields null, and release() in finally runs on
            // success, failure and cancellation alike.
            try {
                retriever.setDataSource(context, audio.uri)
                val picture = retriever.embeddedPicture
                // Null when the file carries no embedded picture; otherwise the whole byte array
                // is decoded into one bitmap.
                picture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            } catch (e: Exception) {
                null
            } finally {
                retriever.release()
            }
        }
    }

    // Tapping anywhere on the row except the play button chooses this audio.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clickable {
                onChooseAudio(audio)
            }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(48.dp),
                contentAlignment = Alignment.Center
            ) {
                // The model is the bitmap decoded above; when it changes from null to a bitmap,
                // the request is made again with the new model.
                GlideSubcomposition(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(100)),
                    model = albumBitmap.value
                ) {
                    // Loading shows a faint shimmering circle, Failure a tinted circle with a note
                    // icon, and Success the album art scaled to fill the 48dp circle.
                    when (state) {
                        RequestState.Loading -> {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(
                                        color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.05f)
                                    )
                                    .shimmer()
                            )
                        }

                        RequestState.Failure -> {
                            Box(
                                modifier = Modifier.fillMaxSize()
                                    .background(
                                        color = MaterialTheme.colorScheme.tertiary.copy(
                                            alpha = 0.5f
                                        )
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_song_note),
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = MaterialTheme.colorScheme.background
                                )
                            }
                        }

                        is RequestState.Success -> {
                            GlideImage(
                                model = albumBitmap.value,
                                contentDescription = audio.displayName,
                                contentScale = ContentScale.FillBounds
                            )
                        }

                        else -> {}
                    }
                }

                // The ring is drawn over the art only for the row whose uri matches the current
                // audio. The fraction is position divided by audio.duration, so both must use the
                // same unit: 30000 over 120000 gives a quarter ring.
                if (audioPlaying?.uri == audio.uri) {
                    CircularProgressIndicator(
                        progress = audioProgress / audio.duration,
                        modifier = Modifier.size(48.dp),
                        strokeWidth = 2.dp
                    )
                }
            }

            Spacer(modifier = Modifier.size(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the unknown label when displayName is null.
                Text(
                    text = audio.displayName ?: stringResource(R.string.unknown),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.size(2.dp))
                // Shows duration, extension and size formatted through toTimer, uppercase and
                // toSize; for a file song.mp3 the middle part reads MP3, and a null path shows
                // null in both file parts.
                Text(
                    text = "${audio.duration.toTimer} | ${audio.path?.extension?.uppercase()} | ${audio.path?.length()?.toSize}",
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = MaterialTheme.colorScheme.tertiary.copy(
                            alpha = 0.5f
                        )
                    ),
                    maxLines = 1
                )
            }

            Spacer(modifier = Modifier.size(4.dp))

            // onPlay gets the audio itself; the row leaves deciding between starting, pausing or
            // switching tracks to the caller.
            Button(
                onClick = {
                    onPlay(audio)
                },
                modifier = Modifier.size(38.dp),
                shape = RoundedCornerShape(5.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.05f),
                    contentColor = MaterialTheme.colorScheme.primary
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The pause icon needs both conditions, so a paused current audio and every other
                // row show the play icon.
                Icon(
                    painter = if (isPlaying && audioPlaying?.uri == audio.uri)
                        painterResource(id = R.drawable.round_pause_24)
                    else
                        painterResource(id = R.drawable.round_play_arrow_24),
                    contentDescription = "Play/Pause audio"
                )
            }
        }
    }
}

/**
 * Returns the list unchanged for an empty query; otherwise keeps only audios whose displayName
 * starts with the query ignoring case, so "ro" keeps "Rock.mp3" and "road" but drops "Metro".
 */
fun audioSearch(
    audioList: List<MediaStoreData>,
    searchQuery: String
): List<MediaStoreData> {
    return if (searchQuery.isEmpty()) {
        audioList
    } else {
        audioList.filter {
            // Comparing with true drops audios whose displayName is null, since the safe call then
            // yields null rather than false.
            it.displayName?.startsWith(searchQuery, true) == true
        }
    }
}
