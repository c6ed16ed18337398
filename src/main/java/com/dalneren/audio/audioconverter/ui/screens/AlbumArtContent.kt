/*
 * Draws a folder's album-art slot from the state of a Glide subcomposition request: a shimmering
 * placeholder while loading, a note icon on failure, and the image on success. The caller passes
 * invoke as the subcomposition content. The bitmap shown on success comes from a MutableState the
 * caller owns, not from the scope.
 */
package com.dalneren.audio.audioconverter.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bumptech.glide.integration.compose.GlideImage
import com.bumptech.glide.integration.compose.GlideSubcompositionScope
import com.bumptech.glide.integration.compose.RequestState
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.data.Folder
import com.valentinilk.shimmer.shimmer

// Album art of a folder inside a GlideSubcomposition, drawn according to the request state.
class AlbumArtContent(
    private val folder: Folder,
    private val albumBitmap: MutableState<Bitmap?>
) {
    @Composable
    fun invoke(scope: GlideSubcompositionScope) {
        // Any request state other than these three draws nothing in the slot.
        when (scope.state) {
            is RequestState.Loading -> {
                // A faint 5% tertiary tint sits under the shimmer while loading.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.05f))
                        .shimmer()
                )
            }

            is RequestState.Failure -> {
                // On failure the slot fills with a 50% tint and the note icon is centred on it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    // With a null description, accessibility services skip the icon.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_song_note),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.background
                    )
                }
            }

            is RequestState.Success -> {
                // Reading albumBitmap.value here subscribes this composition to that state, so
                // replacing the bitmap redraws the image. FillBounds stretches it to the slot
                // without keeping its aspect ratio.
                GlideImage(
                    model = albumBitmap.value,
                    contentDescription = folder.name,
                    contentScale = ContentScale.FillBounds
                )
            }

            else -> Unit
        }
    }
}
