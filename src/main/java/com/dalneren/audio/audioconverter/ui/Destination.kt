package com.dalneren.audio.audioconverter.ui

sealed class Destination(val route: String) {
    data object Home : Destination("home")
    data object AudioList : Destination("audio_list")
    data object AudioFolderList : Destination("audio_folder_list")
    data object Convertion : Destination("convertion")
    data object Converted : Destination("converted")
    data object ConvertedList : Destination("converted_list")
}
