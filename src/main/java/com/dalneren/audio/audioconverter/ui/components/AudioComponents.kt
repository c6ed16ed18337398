/*
 * Compose building blocks for audio items: a round art thumbnail, an inline player card and a
 * shimmering placeholder row. ItemArt loads an item's embedded picture off the main thread and
 * renders it through Glide, handing the bitmap to a callback. AudioPlayBox embeds ItemArt and owns
 * an ExoPlayer for the whole time it stays composed. A player listener sets isPlaying, which
 * starts a loop that copies the playback position into audioProgress, while the slider writes back
 * to the player only during a user press or drag. Leaving composition detaches the listener and
 * releases the player.
 */
package com.dalneren.audio.audioconverter.ui.components

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.GlideSubcomposition
import com.bumptech.glide.integration.compose.RequestState
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.utils.FileUtils
import com.dalneren.audio.audioconverter.utils.dispatchPlayPause
import com.dalneren.audio.audioconverter.utils.shouldShowPauseButton
import com.dalneren.audio.audioconverter.utils.toStringTime
import com.valentinilk.shimmer.shimmer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Draws a 48dp circle inside a 50dp box. RoundedCornerShape(100) means 100 percent corners, so any
 * bitmap is clipped to a circle. The Glide request state decides what fills the circle: a faint
 * shimmer while loading, a tinted note icon on failure, and the bitmap on success.
 */
@Suppress("SpellCheckingInspection")
@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun ItemArt(data: MediaStoreData?, onAlbumBitmap: (Bitmap) -> Unit = { }) {
    val context = LocalContext.current
    var albumBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on the uri, so the embedded art reloads only when the item changes, and a load for an
    // earlier uri is cancelled. Only the first emitted bitmap is used, and it is also handed to
    // onAlbumBitmap.
    LaunchedEffect(data?.uri) {
        // The lookup runs on the IO dispatcher, and first() suspends until the flow emits once.
        // The emitted value may be null, which is why the callback below is only called for a real
        // bitmap.
        val bitmap = withContext(Dispatchers.IO) { FileUtils.getEmbeddedPicture(context, data?.uri).first() }
        albumBitmap = bitmap
        bitmap?.let(onAlbumBitmap)
    }
    Box(modifier = Modifier.size(50.dp), contentAlignment = Alignment.Center) {
        GlideSubcomposition(
            model = albumBitmap,
            modifier = Modifier.size(48.dp)
                .clip(RoundedCornerShape(100))
        ) {
            // Any state other than these three draws nothing, so the circle stays empty.
            when (state) {
                RequestState.Loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .background(color = MaterialTheme.colorScheme.tertiary.copy(alpha = .05f))
                            .shimmer()
                    )
                }

                RequestState.Failure -> {
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .background(color = MaterialTheme.colorScheme.tertiary.copy(alpha = .5f)),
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
                    // The same bitmap is passed again as the model. FillBounds stretches
                    // non-square art to fill the circle rather than cropping it.
                    GlideImage(
                        model = albumBitmap,
                        contentDescription = data?.displayName,
                        contentScale = ContentScale.FillBounds
                    )
                }

                else -> {

                }
            }
        }
    }
}

/**
 * Shows the art, a seek slider, a play/pause button and an elapsed/total label for one
 * MediaStoreData item. All times are in milliseconds, held as Float for the slider and as Long for
 * the player.
 */
@Suppress("KotlinConstantConditions")
@Composable
fun AudioPlayBox(
    modifier: Modifier,
    data: MediaStoreData?,
    onAlbumBitmap: (Bitmap) -> Unit = { }
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // A single factory instance is used both by the player's media source factory and by the
    // progressive source added below.
    val dataSourceFactory by remember { mutableStateOf(DefaultDataSource.Factory(context)) }
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    val isDragged by source.collectIsDraggedAsState()
    // The slider's onValueChange only takes effect while this is true. Value changes that arrive
    // without a press or drag are therefore ignored.
    val isInteracting = isPressed || isDragged
    // remember has no key, so the player is built once with the data seen on first composition.
    // With null data it is returned empty and is never prepared.
    val player = remember {
        val newPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        val mediaItem = data?.let { MediaItem.fromUri(it.uri) }
        if (mediaItem != null) {
            newPlayer.addMediaSource(
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
            )
            newPlayer.prepare()
        }
        newPlayer
    }
    // Holds the playback position in milliseconds. The polling loop and user seeks both write to
    // it, and it feeds the slider and the label.
    var audioProgress by remember { mutableFloatStateOf(0f) }
    var isPlaying by remember { mutableStateOf(false) }
    // A stored duration of zero or less falls back to player.duration, both for the slider range
    // and for the label.
    val duration = data?.duration ?: 0L

    Box(
        modifier = modifier
            .background(color = MaterialTheme.colorScheme.tertiary.copy(alpha = .1f)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ItemArt(data, onAlbumBitmap = onAlbumBitmap)
                Spacer(Modifier.size(8.dp))
                Slider(
                    value = audioProgress,
                    onValueChange = { progressValue ->
                        if (isInteracting) {
                            // The slider value is already in milliseconds, so 45000f seeks to
                            // 45000 ms in the current item.
                            player.seekTo(player.currentMediaItemIndex, progressValue.toLong())
                            audioProgress = progressValue
                        }
                    },
                    modifier = Modifier.weight(1f),
                    valueRange = 0f..maxOf(
                        1f,
                        (if (duration <= 0L) player.duration else duration).toFloat()
                    ),
                    interactionSource = source
                )
                // The icon follows isPlaying, which only the listener updates, so it changes once
                // the player reports the new state.
                IconButton(onClick = { player.dispatchPlayPause() }) {
                    Icon(
                        painter =
                        if (isPlaying)
                            painterResource(R.drawable.round_pause_24)
                        else
                            painterResource(R.drawable.round_play_arrow_24),
                        contentDescription = "Play/Pause audio"
                    )
                }
            }
            Spacer(Modifier.size(4.dp))
            // Both sides are formatted by the toStringTime extension. The total uses the same
            // fallback as the slider range.
            Text(
                text = "${audioProgress.toStringTime} / ${(if (duration <= 0L) player.duration else duration).toStringTime}",
                modifier = Modifier.align(Alignment.End),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.tertiary.copy(alpha = .8f),
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }

    // Keyed on Unit, so the listener is attached once per composition lifetime. onDispose detaches
    // it before releasing the player.
    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                // Resets the slider, drops the item that failed from the player and tells the user
                // the format can't be played.
                audioProgress = 0f
                player.removeMediaItem(player.currentMediaItemIndex)
                Toast.makeText(
                    context,
                    R.string.unable_to_play_audios_with_this_file_format,
                    Toast.LENGTH_LONG
                )
                    .show()
            }

            override fun onEvents(eventPlayer: Player, events: Player.Events) {
                super.onEvents(eventPlayer, events)
                // isPlaying is recomputed only when an event batch includes a playback-state or
                // play-when-ready change.
                if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
                    isPlaying = player.shouldShowPauseButton()
                }
                // If the duration is still unknown (negative) and this batch carried no track
                // change, the player is prepared again.
                if (!events.contains(Player.EVENT_TRACKS_CHANGED) && eventPlayer.duration < 0L) {
                    eventPlayer.prepare()
                }
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Restarts whenever isPlaying flips. The loop runs in the composable's own scope on IO and
    // re-reads isPlaying on each pass, so it ends on its own once playback stops. Each position
    // read hops to Main, the thread the player was built on.
    LaunchedEffect(isPlaying) {
        coroutineScope.launch(Dispatchers.IO) {
            while (isPlaying) {
                withContext(Dispatchers.Main) {
                    audioProgress = player.currentPosition.toFloat()
                }
            }
        }
    }
}

/**
 * A loading placeholder shaped like a list row: a 48dp circle for art, a full-width title bar, a
 * 70dp subtitle bar and a 38dp rounded square at the end.
 */
@Composable
fun ItemListLoading(modifier: Modifier = Modifier) {
    val spacing = 8.dp
    val color = MaterialTheme.colorScheme.tertiary.copy(alpha = .2f)

    // shimmer is applied to the whole Row, so every child block animates together.
    Row(
        modifier = modifier
            .padding(horizontal = spacing)
            .shimmer(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(color, CircleShape)
        )
        Spacer(Modifier.size(12.dp))
        // weight(1f) lets the text bars take all the width left between the two fixed-size blocks.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(16.dp)
                    .background(color, CircleShape)
            )
            Box(
                modifier = Modifier
                    .width(70.dp)
                    .height(10.dp)
                    .background(color, CircleShape)
            )
        }
        Spacer(Modifier.size(12.dp))
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(color, RoundedCornerShape(5.dp))
        )
    }
}
