/*
 * Runs real conversions end to end. Audio made by ffmpeg is picked from the list, a format and a
 * name are chosen in the save dialog, and the output in Music/AudioConverter under the test folder
 * is checked with ffprobe. Two tests skip the screens and call FFmpegManager.convertAudio
 * directly, collecting its Response reports from a queue. Other tests cover rotation, cancelling,
 * a broken input, the result screen's ringtone and share actions, and the AC3 warning with the
 * format help.
 */
package com.dalneren.audio.audioconverter

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConversionTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A getter, so folder.root is read only while a test runs; the rule creates the folder just
     * before that.
     */
    private val outputFolder get() = File(folder.root, "Music/AudioConverter")

    /** Chooses [name] from the list, which opens its conversion screen. */
    private fun openConversion(robot: AppRobot, name: String) {
        robot.grantAudioPermission()
        robot.start().click("SELECT AUDIO")
        robot.waitFor(name)
        robot.click(name)
    }

    /** Chooses [name] from the list and opens the save dialog for [format]. */
    private fun openSaveDialog(robot: AppRobot, name: String, format: String) {
        // The conversion screen loads after the row tap, so the format chip is waited for before
        // it is clicked.
        openConversion(robot, name)
        robot.waitFor(format)
        robot.click(format)
        robot.click("Save")
        robot.waitFor("OUTPUT FILE NAME")
    }

    /**
     * Asks ffprobe for the named entries as CSV without section prefixes, so stream=codec_type
     * yields one type per line. The output is read fully before waitFor, so the process cannot
     * block on a full pipe.
     */
    private fun probe(file: File, entries: String): String {
        val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file.path).start()
        return process.inputStream.bufferedReader().readText().trim().also { process.waitFor() }
    }

    private fun formatOf(file: File) = probe(file, "format=format_name")

    /** Converts [file] to MP3 through FFmpegManager alone; returns its progress reports once it succeeds. */
    private fun convertToMp3(robot: AppRobot, file: File, name: String, cover: android.graphics.Bitmap? = null):
        List<com.dalneren.audio.audioconverter.data.Response.Processing> {
        // Requires that the file Uri resolves to media data; albumBitmap is set afterwards so the
        // run can embed a cover.
        val audio = com.dalneren.audio.audioconverter.utils.FileUtils.getMediaStoreDataFromUri(robot.app, android.net.Uri.fromFile(file))!!
        audio.albumBitmap = cover
        // The callback may run on another thread, so each report goes into a blocking queue that
        // the loop below drains.
        val responses = java.util.concurrent.LinkedBlockingQueue<com.dalneren.audio.audioconverter.data.Response<android.net.Uri>>()
        com.dalneren.audio.audioconverter.ffmpeg.FFmpegManager(robot.app).convertAudio(
            com.dalneren.audio.audioconverter.data.AudioSaveProperties(audio, com.dalneren.audio.audioconverter.data.AudioFormat.MP3, name)
        ) { responses.put(it) }
        val progress = mutableListOf<com.dalneren.audio.audioconverter.data.Response.Processing>()
        while (true) {
            // Each report gets up to 60 seconds, and a longer gap fails the test. Reports that are
            // neither Processing nor Success are skipped, and the loop keeps waiting after them.
            val response = responses.poll(60, java.util.concurrent.TimeUnit.SECONDS) ?: error("No end of the run")
            if (response is com.dalneren.audio.audioconverter.data.Response.Processing) progress += response
            if (response is com.dalneren.audio.audioconverter.data.Response.Success) return progress
        }
    }

    @Test
    fun convertsToMp3AndShowsTheResult() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/song.wav", seconds = 2)
        openSaveDialog(robot, "song.wav", "MP3")
        robot.type("mysong")
        robot.click("Done")
        robot.waitFor("mysong.mp3")
        val output = File(outputFolder, "mysong.mp3")
        // The result screen shows the full output path under the test folder.
        assertTrue(robot.texts().toString(), output.path in robot.texts())
        assertEquals("mp3", formatOf(output))

        // A second run asks for the review prompt too and still reaches the result screen.
        robot.activity.onBackPressedDispatcher.onBackPressed()
        // Back returns to the conversion screen with MP3 still chosen, so Save opens the dialog
        // straight away.
        robot.waitFor("Save")
        robot.click("Save")
        robot.type("again")
        robot.click("Done")
        robot.waitFor("again.mp3")
        robot.click("Converted audios")
        robot.waitFor("My converted audios")
        assertTrue(robot.texts().containsAll(listOf("mysong.mp3", "again.mp3")))
        // Each with the duration of the finished file, the newest too.
        val lines = listOf("mysong.mp3", "again.mp3").map { "00:02 | MP3 | ${File(outputFolder, it).length() / 1024}KB" }
        // Compares the MP3 detail lines as sorted lists, ignoring row order, and polls because the
        // durations may fill in after the rows appear.
        robot.settle("the durations") { robot.texts().filter { "| MP3 |" in it }.sorted() == lines.sorted() }
    }

    @Test
    fun theSaveDialogOutlivesARotation() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/song.wav", seconds = 1)
        openSaveDialog(robot, "song.wav", "MP3")
        // recreate goes through the same controller, so the open dialog has to survive the
        // activity being destroyed and created again.
        robot.recreate()
        robot.waitFor("OUTPUT FILE NAME")
        robot.type("turned")
        robot.click("Done")
        robot.waitFor("turned.mp3")
        assertEquals("mp3", formatOf(File(outputFolder, "turned.mp3")))
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun theAlbumArtIsAddedToTheOutput() {
        val robot = AppRobot(folder.root)
        val file = robot.makeAudio("Music/song.wav", seconds = 1)
        convertToMp3(robot, file, "covered", android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888))
        // The embedded cover adds a second stream of type video, so ffprobe lists audio and then
        // video.
        assertEquals("audio\nvideo", probe(File(outputFolder, "covered.mp3"), "stream=codec_type"))
    }

    @Test
    fun aNewlyChosenAudioReplacesTheOneOnTheScreen() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/birdsong.wav", seconds = 4)
        val talk = robot.makeAudio("Music/talk.ogg", seconds = 12)
        openConversion(robot, "birdsong.wav")
        robot.waitFor("00:00 / 00:04")
        // Gets the activity-scoped AppViewModel and loads a second audio into it directly. The
        // screen must then switch from the 4-second audio to the 12-second one.
        androidx.lifecycle.ViewModelProvider(robot.activity)[com.dalneren.audio.audioconverter.ui.viewmodel.AppViewModel::class.java]
            .loadMediaStoreDataFromUri(robot.mediaStoreUri(talk))
        robot.waitFor("00:00 / 00:12")
        // OGG is now the source format, so it is the disabled target.
        assertFalse(robot.isEnabled("OGG"))
        assertTrue(robot.isEnabled("WAV"))
    }

    @Test
    fun anEmptyNameTakesTheGeneratedOne() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/song.wav", seconds = 1)
        openSaveDialog(robot, "song.wav", "FLAC")
        // The generated name is read off the screen as the single text beginning with PWAC-, and
        // Done is then tapped with nothing typed.
        val generated = robot.texts().single { it.startsWith("PWAC-") }
        robot.click("Done")
        robot.waitFor("$generated.flac")
        assertEquals("flac", formatOf(File(outputFolder, "$generated.flac")))
    }

    @Test
    fun ac3WarnsAndHelpDescribesTheFormats() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/song.wav", seconds = 1)
        openConversion(robot, "song.wav")
        // Waits until the list title is gone, so the taps on AC3 and on the unlabeled buttons
        // reach the conversion screen.
        robot.settle("the conversion screen alone") { "AC3" in robot.texts() && "Select the audio" !in robot.texts() }
        robot.click("AC3")
        // With AC3 chosen, unlabeled button 1 brings up the compatibility warning; index 0 later
        // opens the Formats help.
        robot.clickUnlabeled(1)
        robot.waitFor("Incompatible format")
        assertTrue("This format may not play on every device. Do you want to continue?" in robot.texts())
        robot.click("OK")
        robot.clickUnlabeled(0)
        robot.waitFor("Formats")
        // In the help, tapping MP3 shows that format's description.
        robot.click("MP3")
        robot.waitFor("MP3: the most compatible lossy format, playable everywhere.")
    }

    @Test
    fun cancelRemovesThePartialFile() {
        val robot = AppRobot(folder.root)
        // 900 seconds of audio keeps the run going long enough for Cancel to land in the middle of
        // it.
        robot.makeAudio("Music/long.wav", seconds = 900)
        openSaveDialog(robot, "long.wav", "OGG")
        robot.type("long")
        robot.click("Done")
        robot.waitFor("Converting audio")
        robot.click("Cancel")
        robot.settle("the cancel") { ShadowToast.getTextOfLatestToast() == "Operation canceled" }
        assertFalse(File(outputFolder, "long.ogg").exists())
    }

    @Test
    fun aFailedRunShowsTheErrorAndRemovesTheFile() {
        val robot = AppRobot(folder.root)
        File(folder.root, "Music").mkdirs()
        // A text file with an .mp3 name still shows in the list, but ffmpeg fails on it.
        File(folder.root, "Music/broken.mp3").writeText("not audio at all")
        openSaveDialog(robot, "broken.mp3", "WAV")
        robot.type("broken")
        robot.click("Done")
        robot.settle("the error") { ShadowToast.getTextOfLatestToast() == "An error occurred while converting" }
        assertFalse(File(outputFolder, "broken.wav").exists())
    }

    @Test
    fun resultScreenSetsTheRingtoneAndShares() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/song.wav", seconds = 1)
        openSaveDialog(robot, "song.wav", "MP3")
        robot.type("tone")
        robot.click("Done")
        robot.waitFor("tone.mp3")
        val uri = robot.mediaStoreUri(File(outputFolder, "tone.mp3"))

        // With the write-settings app op errored, the app asks for the setting first. Once it is
        // allowed, the tap sets the ringtone at once, to the MediaStore Uri of the output.
        robot.allowWriteSettings(false)
        robot.click("Set as ringtone")
        robot.waitFor("Allow the app to modify system settings to set the ringtone.")
        robot.click("Cancel")
        robot.allowWriteSettings(true)
        robot.click("Set as ringtone")
        assertEquals(uri, android.media.RingtoneManager.getActualDefaultRingtoneUri(robot.app, android.media.RingtoneManager.TYPE_RINGTONE))

        // That app is not installed under Robolectric, so its dialog appears.
        robot.click("Share with WhatsApp")
        robot.waitFor("App not installed")
        robot.click("Cancel")

        robot.click("Share with others")
        // The general share goes through a chooser whose inner send intent carries the same
        // MediaStore Uri.
        val chooser = org.robolectric.Shadows.shadowOf(robot.activity).nextStartedActivityForResult.intent
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
        assertEquals(uri, send.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java))
    }

    @Test
    fun progressFollowsFfmpegTimeInSecondsOfTheAudio() {
        val robot = AppRobot(folder.root)
        val file = robot.makeAudio("Music/long.wav", seconds = 300)
        // 300 seconds gives many progress reports. All reports but the final one must not
        // decrease, and the one before the final must lie within 0.95 to 1.05. The final report is
        // left out of both checks, and only its remainingTime of 0 is asserted.
        val progress = convertToMp3(robot, file, "long")
        val fractions = progress.map { it.progress }
        assertTrue(fractions.toString(), fractions.size > 2 && fractions.dropLast(1).zipWithNext().all { (a, b) -> a <= b })
        assertTrue(fractions.toString(), fractions.dropLast(1).last() in 0.95f..1.05f)
        assertEquals(0L, progress.last().remainingTime)
    }
}
