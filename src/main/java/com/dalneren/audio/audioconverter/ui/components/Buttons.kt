/*
 * Compose buttons that draw a gradient behind a clickable Surface whose own color is transparent,
 * so the Surface handles clicks and clipping while a background modifier paints the brush in the
 * same shape. MainGradientButton makes a horizontal gradient with fallbacks for short color lists.
 * GradientButton makes one from a caller list and hosts RowScope content. The two ShareButton
 * overloads put a round 48.dp gradient icon above a caption; the single-color one repeats its
 * color into a two-entry list and delegates.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MainGradientButton(
    modifier: Modifier,
    onClick: () -> Unit,
    text: String,
    iconPainter: Painter,
    colors: List<Color> = emptyList(),
    iconSize: Dp = 24.dp
) {

    // Two or more colors pass through unchanged. An empty list falls back to the theme's primary
    // then secondary. One color, such as [Red], becomes [Red, Red], so the brush always gets at
    // least two stops and paints a flat fill.
    val colorList = if (colors.size > 1)
        colors else if (colors.isEmpty())
        listOf(
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.secondary
        ) else listOf(colors[0], colors[0])

    val gradient = Brush.horizontalGradient(
        colors = colorList
    )
    val shape = RoundedCornerShape(10.dp)

    // The transparent Surface adds no fill of its own, so the gradient row below is what shows.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = Color.Transparent,
    ) {
        // The caller's modifier stays on the Surface, which stretches this row to its size. The
        // background reuses a 10.dp rounded shape so the gradient matches the Surface clip.
        Row(
            modifier = Modifier
                .height(110.dp)
                .background(gradient, shape =  RoundedCornerShape(10.dp)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // ICON
            Icon(
                painter = iconPainter,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = MaterialTheme.colorScheme.onPrimary
            )

            // Leaves an 8.dp gap between the icon and the label.
            Spacer(Modifier.size(8.dp))

            // TEXT
            Text(
                text = text,
                style = MaterialTheme.typography.titleSmall.copy(
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

@Composable
fun GradientButton(
    modifier: Modifier,
    onClick: () -> Unit,
    colors: List<Color>,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    shape: Shape = ButtonDefaults.shape,
    content: @Composable RowScope.() -> Unit
) {

    // Colors reach the brush unchanged, without the empty or single-color handling that
    // MainGradientButton applies.
    val gradient = Brush.horizontalGradient(
        colors = colors
    )
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = Color.Transparent,
    ) {
        // The Box enforces the Material button minimum width and height and paints the gradient in
        // the caller's shape, so the painted area matches the Surface clip.
        Box(
            modifier = Modifier.defaultMinSize(
                minWidth = ButtonDefaults.MinWidth,
                minHeight = ButtonDefaults.MinHeight
            ).background(gradient, shape),
            contentAlignment = Alignment.Center,
        ) {

            // contentPadding is applied before fillMaxWidth, so the row fills the padded width and
            // centers the caller's content both ways.
            Row(
                modifier = Modifier
                    .padding(contentPadding)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                content = content
            )

        }
    }
}

@Composable
fun ShareButton(
    modifier: Modifier = Modifier,
    text: String,
    iconPainter: Painter,
    color: Color,
    isPng: Boolean = false,
    contentDescription: String?,
    onClick: () -> Unit
) {
    // Arguments follow the list overload's positional order. The single color is doubled, so
    // Color.Red becomes [Red, Red] and the vertical brush draws a solid circle.
    ShareButton(modifier, text, contentDescription, iconPainter, isPng, listOf(color, color), onClick)
}

@Composable
fun ShareButton(
    modifier: Modifier = Modifier,
    text: String,
    contentDescription: String?,
    iconPainter: Painter,
    isPng: Boolean = false,
    colors: List<Color>,
    onClick: () -> Unit
) {

    // The gradient starts 10 pixels down and ends at the default end. The band above y = 10 keeps
    // the first color.
    val brush = Brush.verticalGradient(
        colors = colors,
        startY = 10f
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A fixed 48.dp circle is the only clickable part; the caption below it does not react to
        // taps.
        Surface(
            onClick = onClick,
            modifier = Modifier.size(48.dp),
            shape = CircleShape,
            color = Color.Transparent,
        ) {

            Column(
                modifier = Modifier
                    .height(48.dp)
                    .background(brush, shape = CircleShape),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With isPng the painter is drawn untinted at 44.dp and scaled with Fit, keeping
                // its own colors. Otherwise Icon tints it with onPrimary at its default size.
                if (isPng) {
                    // LOAD PNG ICON
                    Image(
                        painter = iconPainter,
                        contentDescription = contentDescription,
                        modifier = Modifier.size(44.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Icon(
                        painter = iconPainter,
                        contentDescription = contentDescription,
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        }

        Spacer(Modifier.size(8.dp))

        // The caption sits outside the gradient circle, so it uses onBackground rather than
        // onPrimary.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.bodyMedium
        )
    }

}
