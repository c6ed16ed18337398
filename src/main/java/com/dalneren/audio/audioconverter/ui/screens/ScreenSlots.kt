/*
 * Provides shared no-argument composable lambdas: one draws the home top bar titled with the app
 * name string resource, the other draws nothing.
 */
package com.dalneren.audio.audioconverter.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalneren.audio.audioconverter.R
import com.dalneren.audio.audioconverter.ui.components.HomeTopBar

internal object ScreenSlots {
    internal val homeTopBar : @Composable() () -> Unit = @Composable {
        HomeTopBar(title = stringResource(R.string.app_name))
    }

    /**
     * The empty body emits no UI when invoked.
     */
    internal val emptyContent : @Composable() () -> Unit = @Composable {
    }
}
