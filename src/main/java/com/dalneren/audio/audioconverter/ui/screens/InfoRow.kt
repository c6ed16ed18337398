package com.dalneren.audio.audioconverter.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.ui.theme.Tertiary

/**
 * A folder row: its art, its name (or "all audios" for the entry without one) and its path.
 */
@Composable
fun InfoRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal,
    albumBitmap: ImageBitmap,
    albumBitmapDescription: String?,
    title: String?,
    subtitle: String?
) {
    Row(modifier = modifier, horizontalArrangement = horizontalArrangement, verticalAlignment = Alignment.CenterVertically) {
        Image(
            bitmap = albumBitmap,
            contentDescription = albumBitmapDescription,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(5.dp))
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title ?: stringResource(R.string.all_audios), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(text = subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Art for a folder whose newest audio has none. */
fun placeholderAlbumBitmap(): Bitmap = solidBitmap(Tertiary.copy(alpha = 0.5f).toArgb())

/** Art shown while a folder's picture is read. */
fun placeholderAlbumLoadingBitmap(): Bitmap = solidBitmap(Tertiary.copy(alpha = 0.05f).toArgb())

private fun solidBitmap(color: Int): Bitmap =
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
