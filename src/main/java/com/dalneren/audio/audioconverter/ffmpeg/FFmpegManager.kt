/*
 * Converts an audio source to the chosen format with FFmpegKit and reports each stage to the
 * caller through a callback of Response values. convertAudio first emits Loading, then creates the
 * output target: a Uri from FileUtils on Android Q and later, or a file shared through
 * FileProvider on older versions. It then builds and runs the conversion asynchronously. On
 * success it may embed a cover image in a blocking second pass, then emits a full Processing
 * followed by Success. On cancel or failure it deletes the output and emits Cancel or Failure,
 * while statistics updates arrive as Processing values during the run.
 */
package com.dalneren.audio.audioconverter.ffmpeg

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.ReturnCode
import com.dalneren.audio.audioconverter.data.AudioFormat
import com.dalneren.audio.audioconverter.data.AudioSaveProperties
import com.dalneren.audio.audioconverter.data.Response
import com.dalneren.audio.audioconverter.utils.FileUtils
import java.io.File
import kotlin.math.roundToLong
import timber.log.Timber

class FFmpegManager(private val context: Context) {
    
    fun convertAudio(audioSaveProperties: AudioSaveProperties, onResult: (Response<Uri>) -> Unit) {
        onResult(Response.Loading)
        
        // The file name is the save name plus the lowercased format title, so "song" with title
        // "MP3" gives "song.mp3". The same name is reused for the cover cache file.
        val outputFilename = audioSaveProperties.name + "." + audioSaveProperties.format.title.lowercase()
        // The duration is treated as milliseconds and turned into seconds here, so 90000 becomes
        // 90.0, matching the seconds derived from statistics.time below.
        val audioDuration = audioSaveProperties.audio.duration / 1000.0

        // Output Uri plus the path FFmpeg writes to (SAF parameter or absolute file path)
        val (outputUri, outputPath) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = FileUtils.createOutputAudioFile(context, outputFilename, audioSaveProperties.format.mimeType)
            uri to FFmpegKitConfig.getSafParameterForWrite(context, uri)
        } else {
            val file = FileUtils.createOutputAudioFile(outputFilename)
            val fileUri = FileProvider.getUriForFile(context, FileUtils.AUTHORITY, file)
            FileUtils.notifyGallery(context, file)
            fileUri to file.absolutePath
        }

        // A null Uri ends the call with Failure before any FFmpeg command runs.
        if (outputUri == null) {
            onResult(Response.Failure(errorMessage = "Uri de entrada é nulo"))
        } else {
            val commandFFmpeg = createCommand(
                audioSaveProperties.audio.uri,
                audioSaveProperties.format,
                outputPath!!
            )

            Timber.i("FFmpegManager.COMANDO == $commandFFmpeg")

            // Executar a conversão de os forma assíncrona
            FFmpegKit.executeAsync(commandFFmpeg, { session ->
                val returnCode = session.returnCode
                if (ReturnCode.isSuccess(returnCode)) {
                    val pathMedia = FileUtils.saveBitmapToCache(context, audioSaveProperties.audio.albumBitmap)
                    Timber.i("FFmpegManager.Sucesso")

                    if (pathMedia != null) {
                        // This blocking second pass reads the converted Uri, adds the cover image,
                        // copies streams unchanged and writes ID3v2.3 tags to a cache file, which
                        // replaces the output only when the pass succeeds. Otherwise the output
                        // stays as converted, without the cover.
                        val coverOutput = File(context.cacheDir, "cover_$outputFilename")
                        val cmdMetaData = "-y -i \"${FFmpegKitConfig.getSafParameterForRead(context, outputUri)}\" -i \"$pathMedia\" -map 0 -map 1 -c copy -id3v2_version 3 \"${coverOutput.absolutePath}\""
                        if (ReturnCode.isSuccess(FFmpegKit.execute(cmdMetaData).returnCode)) {
                            context.contentResolver.openOutputStream(outputUri, "wt")?.use { out -> coverOutput.inputStream().use { it.copyTo(out) } }
                        }
                        // The cache file is removed whether or not the metadata pass or the copy
                        // succeeded.
                        coverOutput.delete()
                        // A final Processing with progress 1 and 0 ms remaining comes before
                        // Success, so the last progress value seen is complete even if the last
                        // statistics update stopped short.
                        onResult(Response.Processing(progress = 1f, remainingTime = 0))
                        onResult(Response.Success(outputUri))
                        // The cached cover image is deleted only after Success has been reported.
                        File(pathMedia).delete()
                    } else {
                        onResult(Response.Processing(progress = 1f, remainingTime = 0))
                        onResult(Response.Success(outputUri))
                    }
                } else if (ReturnCode.isCancel(returnCode)) {
                    // A cancelled run removes the partial output through the content resolver
                    // before reporting Cancel. The logged flag is true when at least one row was
                    // deleted.
                    val isDeleted = context.contentResolver.delete(outputUri, null, null) > 0
                    Timber.i("Excluiu arquivo invalido: $isDeleted")
                    onResult(Response.Cancel)
                } else {
                    val isDeleted = context.contentResolver.delete(outputUri, null, null) > 0
                    Timber.i("Excluiu arquivo invalido: $isDeleted")
                    // failStackTrace may be null, which gives a Failure with no message.
                    onResult(Response.Failure(errorMessage = session?.failStackTrace))
                }
            }, { log ->
                Timber.i("LOG== ${log.message}")
            }) { statistics ->
                val percentProgress = ((statistics.time / 1000) / audioDuration).toFloat()
                // Progress is processed seconds over total seconds, so 45000 ms of a 90-second
                // audio gives 0.5. Only a value whose remainder after dividing by 1 equals 0.999
                // exactly is rounded to the nearest whole number.
                val finalProgress = if (percentProgress % 1 == 0.999F) {
                    kotlin.math.round(percentProgress)
                } else {
                    percentProgress
                }
                // Remaining time in milliseconds: 60000 ms total with 30000 ms processed at speed
                // 2.0 gives 15000.
                // Before ffmpeg reports a speed it is 0, and the remaining time is then 0.
                val timeRemaining = if (statistics.speed > 0) (((audioSaveProperties.audio.duration - statistics.time) / statistics.speed).roundToLong()) else 0
                onResult(Response.Processing(progress = finalProgress, remainingTime = timeRemaining))

                Timber.i("Statistics.size ${statistics.size}")
                Timber.i("Statistics.bitrate ${statistics.bitrate}")
                Timber.i("Statistics.time ${statistics.time}")
                Timber.i("Statistics.speed ${statistics.speed}")
                Timber.i("Statistics.percentage $percentProgress")
            }
        }
    }

    /**
     * Produces -i "<SAF read parameter>" -c:a <codec> "<outputPath>". The quotes keep paths that
     * contain spaces as single arguments for FFmpegKit's command parser.
     */
    private fun createCommand(audioUri: Uri, audioFormat: AudioFormat, outputPath: String): String {
        val inputPathMedia = FFmpegKitConfig.getSafParameterForRead(context, audioUri)
        return listOf(
            "-i",
            "\"$inputPathMedia\"",
            "-c:a",
            audioFormat.codec,
            "\"$outputPath\""
        ).joinToString(" ")
    }

    /**
     * Without an id this cancels every running FFmpegKit session, not just one started here. The
     * overload below stops only the given session.
     */
    fun cancel() = FFmpegKit.cancel()

    fun cancel(sessionId: Long) = FFmpegKit.cancel(sessionId)
        
}
