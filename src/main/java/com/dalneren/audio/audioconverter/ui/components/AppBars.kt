/*
 * Defines reusable top-bar composables: a center-aligned bar with a 24sp title, a left-aligned bar
 * with a back button and an optional 16sp title, and a search row with a rounded text field and a
 * close button. None of them keeps state. The caller owns the text, the scroll behaviour and every
 * click handler. Colours come from the current MaterialTheme, so all three bars follow the active
 * colour scheme.
 */
package com.dalneren.audio.audioconverter.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalneren.audio.audioconverter.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeTopBar(
    title: String,
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: TopAppBarScrollBehavior? = null,
) {
    // The Text below sets its own onSurface colour, which overrides the secondary title colour set
    // here.
    val topAppBarColors = TopAppBarDefaults.mediumTopAppBarColors(
        containerColor = MaterialTheme.colorScheme.background,
        titleContentColor = MaterialTheme.colorScheme.secondary,
        actionIconContentColor = MaterialTheme.colorScheme.onSurface,
    )

    // When scrollBehavior is null the bar stays fixed. Passing one lets it react to nested
    // scrolling in the screen content.
    CenterAlignedTopAppBar(
        title = {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 24.sp,
                style = MaterialTheme.typography.titleLarge
            )
        },
        actions = actions,
        colors = topAppBarColors,
        scrollBehavior = scrollBehavior,
    )
}

/**
 * The colors default is read from the theme at call time. Callers can pass their own
 * TopAppBarColors to override the container, title and icon colours.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreensTopBar(
    title: String? = null,
    scrollBehavior: TopAppBarScrollBehavior? = null,
    actions: @Composable RowScope.() -> Unit = {},
    onBackClicked: () -> Unit = {},
    colors: TopAppBarColors = TopAppBarDefaults.mediumTopAppBarColors(
        containerColor = MaterialTheme.colorScheme.background,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        actionIconContentColor = MaterialTheme.colorScheme.onSurface,
    ),
    backIconButton: ImageVector? = null
) {
    TopAppBar(
        title = {
            if (title != null) {
                // When title is null, the title slot stays empty but the navigation icon is still
                // drawn.
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onBackClicked) {
                // Falls back to the rounded arrow when backIconButton is null. Because
                // onBackClicked defaults to a no-op, the button is always shown even if no handler
                // is given.
                Icon(
                    backIconButton ?: Icons.Rounded.ArrowBack,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurface
                )
            }
        },
        actions = actions,
        colors = colors,
        scrollBehavior = scrollBehavior
    )
}

/**
 * This is a controlled field. The value is displayed, each edit goes to onValueChange, and the
 * text changes only when the caller passes the new value back in.
 */
@Composable
fun SearchTopBar(
    value: String,
    onValueChange: (String) -> Unit,
    onCloseClick: () -> Unit
){
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
    ){
        // weight(1f) gives the field all the row width left over after the close button.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .background(
                            MaterialTheme.colorScheme.tertiary.copy(0.02f),
                            RoundedCornerShape(100)
                        )
                        .padding(16.dp, 12.dp)
                        .fillMaxWidth()
                ) {
                    // The hint is drawn only while value is empty, at 20% alpha. It shares the Box
                    // with innerTextField, so both start at the top-left corner and the cursor
                    // appears over the hint.
                    if (value.isEmpty()) Text(
                        text = stringResource(R.string.search_audio),
                        style = MaterialTheme.typography.bodyLarge.copy(
                            color = MaterialTheme.colorScheme.onBackground.copy(0.2f)
                        )
                    )
                    // innerTextField draws the editable text and cursor, and it must be invoked
                    // exactly once inside decorationBox.
                    innerTextField()
                }
            }
        )

        // This only calls onCloseClick. Clearing the text or hiding the bar is left to the caller.
        IconButton(onClick = onCloseClick) {
            Icon(imageVector = Icons.Rounded.Close, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface)
        }

    }
}
