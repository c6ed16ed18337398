/*
 * Holds the UI state for browsing audio files from the media store and converting one of them.
 * loadFolders collects folders from MediaStoreDataSource on the IO dispatcher, flattens their
 * audios into one list (optionally narrowed to a single folder), clears the loading flag and then
 * derives the converted list from the same folder snapshot. The audio picked for conversion and
 * the converted result live in SavedStateHandle-backed LiveData, while the other fields are
 * Compose state read by the screens. startConvertion runs FFmpegManager off the main thread and
 * mirrors each status it reports into uiConvertionState.
 */
package com.dalneren.audio.audioconverter.ui.viewmodel

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dalneren.audio.audioconverter.AudioConverterApp
import com.dalneren.audio.audioconverter.data.AudioSaveProperties
import com.dalneren.audio.audioconverter.data.Folder
import com.dalneren.audio.audioconverter.data.MediaStoreData
import com.dalneren.audio.audioconverter.data.Response
import com.dalneren.audio.audioconverter.ffmpeg.FFmpegManager
import com.dalneren.audio.audioconverter.glide.MediaStoreDataSource
import com.dalneren.audio.audioconverter.utils.FileUtils
import com.dalneren.audio.audioconverter.utils.PermissionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flowOn
import timber.log.Timber

class AppViewModel(private val app: Application, private val state: SavedStateHandle) :
    AndroidViewModel(app) {

    companion object {
        const val KEY_AUDIO_CONVERT_RESULT = "key_audio_convert_result"
        const val KEY_CONVERTED_AUDIO_RESULT = "key_converted_audio_result"
    }

    /**
     * Lazy, so FFmpegManager is only built the first time startConvertion or cancel touches it.
     */
    private val ffmpegManager by lazy { FFmpegManager(app.applicationContext) }

    private val mediaStoreDataSource = MediaStoreDataSource(app)

    var uiConvertionState: Response<Uri> by mutableStateOf(Response.Idle)

    var currentFolder by mutableStateOf<Folder?>(null)

    var audioFolders by mutableStateOf(listOf<Folder>())

    var audios by mutableStateOf(listOf<MediaStoreData>())

    var isAudiosLoading by mutableStateOf(false)

    var convertedAudioList by mutableStateOf(listOf<MediaStoreData>())

    /**
     * Getter returns the handle's LiveData for this key, so the selected audio is restored along
     * with the saved state.
     */
    var audioToConvert: MutableLiveData<MediaStoreData>
        get() = state.getLiveData(KEY_AUDIO_CONVERT_RESULT)
        set(value) {
            state[KEY_AUDIO_CONVERT_RESULT] = value
        }

    var convertedAudio: MutableLiveData<MediaStoreData>
        get() = state.getLiveData(KEY_CONVERTED_AUDIO_RESULT)
        set(value) {
            state[KEY_CONVERTED_AUDIO_RESULT] = value
        }

    /**
     * The cast requires the Application to be AudioConverterApp.
     */
    val isShowingOpenAd: Boolean
        get() = (app as AudioConverterApp).appOpenAdManager.isShowingAd


    /**
     * Folders load at creation only if the read permission is held or the device runs API 22 or
     * lower.
     */
    init {
        // Before API 23 permissions are granted at install time
        if (PermissionUtils.hasPermission(
                app,
                PermissionUtils.READ_AUDIO_PERMISSION
            ) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1
        ) {
            loadFolders()
        }
    }

    fun loadMediaStoreDataFromUri(uri: Uri) {
        // The lookup runs on IO, so the result is delivered with postValue rather than setValue.
        viewModelScope.launch(Dispatchers.IO) {
            audioToConvert.postValue(
                FileUtils.getMediaStoreDataFromUri(
                    app.applicationContext,
                    uri
                )
            )
        }
    }

    /**
     * A null folder means every audio from named folders is shown.
     */
    fun loadFolders(folder: Folder? = null) {
        isAudiosLoading = true
        currentFolder = folder
        // Clears the previous list so stale entries are not shown while the new load runs.
        if (audios.isNotEmpty()) {
            audios = listOf()
        }
        viewModelScope.launch {
            mediaStoreDataSource.loadFolders()
                .flowOn(Dispatchers.IO)
                .collect { folders ->
                    audioFolders = folders
                    // Folders with a null name are dropped. If a named folder was passed, only
                    // audios whose parent directory path equals folder.path are kept; otherwise
                    // all are kept.
                    audios = audioFolders.filter { it.name != null }
                        .map { it.audios }
                        .flatten()
                        .filter { audio ->
                            if (folder != null && folder.name != null) {
                                return@filter audio.parent?.absolutePath == folder.path
                            } else {
                                return@filter true
                            }
                        }
                    Timber.i("LISTA SELECIONANDA ${audios.size}")
                    isAudiosLoading = false
                    // Runs after every emission and reads audioFolders, not the filtered audios,
                    // so the converted list ignores the folder selection.
                    loadConvertedAudios()
                }
        }
    }

    fun loadConvertedAudios() {
        val list: List<Folder> = audioFolders.filter { folder ->
            if (folder.path != null) {
                // Substring match, so any folder whose path contains the app folder name counts,
                // nested ones included; null paths never match.
                return@filter folder.path!!.contains(FileUtils.FOLDER_APP_NAME)
            } else {
                return@filter false
            }
        }
        convertedAudioList = list.map { folder ->
            return@map folder.audios
        }
            .flatten()
    }

    fun startConvertion(audioSaveProperties: AudioSaveProperties) {
        viewModelScope.launch(Dispatchers.IO) {
            // Every status the manager reports replaces uiConvertionState.
            ffmpegManager.convertAudio(audioSaveProperties) { status ->
                uiConvertionState = status
            }
        }
    }

    fun cancel() {
        // Does not reset uiConvertionState; any later state comes only from the manager's
        // callback.
        ffmpegManager.cancel()
    }

}
