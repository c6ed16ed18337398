package com.dalneren.audio.audioconverter.ui.screens

import androidx.activity.result.ActivityResult

// The activity result is ignored
val onLauncherIntentResultReceived: (ActivityResult) -> Unit = {}
