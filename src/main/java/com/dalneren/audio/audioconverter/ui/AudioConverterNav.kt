/*
 * Builds the app's navigation graph: a single NavHost that starts at Home and hosts six screens.
 * Each screen gets callbacks that push a route onto, or pop one off, one shared NavController. The
 * same AppViewModel instance is handed to all six screens, so state one screen writes is visible
 * to the screens reached after it. Home also receives the launching Intent and a permission
 * manager kept across recompositions.
 */
package com.dalneren.audio.audioconverter.ui

import android.content.Intent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dalneren.audio.audioconverter.ui.screens.AudioConversionScreen
import com.dalneren.audio.audioconverter.ui.screens.AudioFolderListScreen
import com.dalneren.audio.audioconverter.ui.screens.AudioListScreen
import com.dalneren.audio.audioconverter.ui.screens.ConvertedAudio
import com.dalneren.audio.audioconverter.ui.screens.ConvertedAudioList
import com.dalneren.audio.audioconverter.ui.screens.HomeScreen
import com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel
import com.dalneren.audio.audioconverter.utils.RequestPermissionManager

/**
 * The default viewModel() resolves the AppViewModel from the nearest ViewModelStoreOwner, so every
 * destination below gets that one object unless the caller passes its own.
 */
@Composable
fun AudioConverterNav(
    intent: Intent,
    viewModel: AppViewModel = viewModel()
) {

    // Remembered so the back stack survives recomposition; every navigation lambda below captures
    // this controller.
    val navController = rememberNavController()
    val context = LocalContext.current
    // remember creates the RequestPermissionManager once, with the current Context, when this
    // composable first enters composition, so HomeScreen receives the same instance on every
    // recomposition.
    val requestReadPermission = remember { mutableStateOf(RequestPermissionManager(context)) }

    // Setting both default transitions to None makes screens switch instantly. Only the
    // folder-list destination overrides this with its own animation.
    NavHost(
        navController = navController,
        startDestination = Destination.Home.route,
        modifier = Modifier.fillMaxWidth(),
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None }
    ) {
        // Home is the only screen that can open the audio list, the converted list and the
        // conversion screen directly.
        composable(Destination.Home.route) {
            HomeScreen(
                intent = intent,
                viewModel = viewModel,
                onOpenAudioList = {
                    navController.navigate(Destination.AudioList.route)
                },
                onMyCreations = {
                    navController.navigate(Destination.ConvertedList.route)
                },
                onChooseAudio = {
                    navController.navigate(Destination.Convertion.route)
                },
                requestPermissionManager = requestReadPermission.value
            )
        }
        composable(
            route = Destination.AudioList.route,
        ) {
            AudioListScreen(
                onBack = {
                    navController.popBackStack()
                },
                onOpenFolderList = {
                    navController.navigate(Destination.AudioFolderList.route)
                },
                onChooseAudio = {
                    navController.navigate(Destination.Convertion.route)
                },
                viewModel = viewModel
            )
        }
        // initialOffsetY = { it } uses the full screen height, so the folder list starts one
        // height below the viewport and slides up over 300 ms. The exit reverses this, sliding
        // down by the same height.
        composable(
            route = Destination.AudioFolderList.route,
            enterTransition = {
                slideInVertically(
                    initialOffsetY = { it },
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = LinearOutSlowInEasing
                    )
                )
            },
            exitTransition = {
                slideOutVertically(
                    targetOffsetY = { it },
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    )
                )
            }
        ) {
            AudioFolderListScreen(
                onBack = { navController.popBackStack() },
                viewModel = viewModel
            )
        }
        // Both Home and the audio list push this route, so popping from it returns to whichever
        // screen opened it.
        composable(
            route = Destination.Convertion.route
        ) {
            AudioConversionScreen(
                onBack = {
                    navController.popBackStack()
                },
                onConvertedAudio = {
                    navController.navigate(Destination.Converted.route)
                },
                viewModel = viewModel
            )
        }
        composable(
            route = Destination.Converted.route
        ) {
            ConvertedAudio(
                viewModel,
                onBack = {
                    navController.popBackStack()
                },
                onHome = {
                    navController.navigate(Destination.Home.route) {
                        // Clears every entry above the existing Home, keeping Home itself. For
                        // example, the stack Home → AudioList → Convertion → Converted collapses
                        // to just Home.
                        popUpTo(Destination.Home.route)
                        // Reuses the Home entry left on top instead of pushing a second Home.
                        launchSingleTop = true
                    }
                },
                onConvertedAudioList = {
                    navController.navigate(Destination.ConvertedList.route)
                }
            )
        }
        composable(
            route = Destination.ConvertedList.route,
        ) {
            // Reachable from Home and from the Converted screen, so back returns to whichever of
            // the two pushed it.
            ConvertedAudioList(
                onBack = {
                    navController.popBackStack()
                },
                viewModel = viewModel
            )
        }
    }
}
