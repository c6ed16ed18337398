/*
 * Drives the audio list screen through AppRobot under Robolectric. Each test writes real audio
 * made by ffmpeg into a temporary folder that serves as shared storage, starts the activity, and
 * reads the texts Compose exposes. Most tests grant the audio permission before start and tap
 * SELECT AUDIO through openList. The permission tests instead answer the system request, or go
 * through the app settings screen. The sharing tests start the activity with a send intent that
 * carries a MediaStore or file Uri, and expect the conversion screen for that audio.
 */
package com.dalneren.audio.audioconverter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioListTest {
    /**
     * A fresh folder for each test, so the MediaStore content built over it never holds files from
     * another test.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * The permission is granted before start, so tapping SELECT AUDIO opens the list instead of
     * raising a permission request, which grantingThePermissionOpensTheList covers separately.
     */
    private fun openList(robot: AppRobot): AppRobot {
        robot.grantAudioPermission()
        robot.start()
        robot.click("SELECT AUDIO")
        return robot
    }

    @Test
    fun listShowsTheAudiosNewestFirst() {
        val robot = AppRobot(folder.root)
        // Only old.wav lasts 3 seconds, so its detail line can be told apart from the others;
        // lastModified rises from old to middle to new.
        robot.makeAudio("Music/old.wav", seconds = 3, lastModified = 1_000_000_000_000)
        robot.makeAudio("Music/middle.mp3", lastModified = 1_100_000_000_000)
        robot.makeAudio("Music/new.flac", lastModified = 1_200_000_000_000)
        openList(robot).waitFor("old.wav")
        val texts = robot.texts()
        // Names are picked out by their extension, because texts() also holds the detail lines and
        // the screen labels.
        val names = texts.filter { it.endsWith(".wav") || it.endsWith(".mp3") || it.endsWith(".flac") }
        assertEquals(listOf("new.flac", "middle.mp3", "old.wav"), names)
        // The size shown is the byte length divided by 1024 with integer division, so 70,000 bytes
        // reads as 68KB. The detail line joins the mm:ss duration, the upper-case extension and
        // that size.
        val size = java.io.File(folder.root, "Music/old.wav").length() / 1024
        assertTrue(texts.toString(), "00:03 | WAV | ${size}KB" in texts)
    }

    @Test
    fun emptyListShowsNoAudioFound() {
        openList(AppRobot(folder.root)).waitFor("No audio found")
    }

    @Test
    fun searchKeepsNamesStartingWithTheQueryAndClosingBringsAllBack() {
        val robot = AppRobot(folder.root)
        listOf("Music/Rock.mp3", "Music/rap.wav", "Music/Jazz.wav").forEach { robot.makeAudio(it, seconds = 1) }
        openList(robot).waitFor("Jazz.wav")
        // Among the buttons with no text, index 1 opens the search here and index 0 later closes
        // it. Both indexes follow screen order, so another unlabeled icon placed before them would
        // shift both.
        robot.clickUnlabeled(1)
        robot.type("r")
        // Both Rock.mp3 and rap.wav must stay for the query r, so the match ignores case; Jazz.wav
        // has to drop out.
        robot.settle("the search") { "Jazz.wav" !in robot.texts() }
        assertTrue(robot.texts().containsAll(listOf("Rock.mp3", "rap.wav")))
        robot.clickUnlabeled(0)
        robot.waitFor("Jazz.wav")
        assertTrue(robot.texts().containsAll(listOf("Rock.mp3", "rap.wav")))
    }

    @Test
    fun choosingAFolderFiltersTheListAndNamesIt() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/song.wav", seconds = 1)
        robot.makeAudio("Podcasts/talk.mp3", seconds = 1)
        openList(robot).waitFor("song.wav")
        // Tapping the label of the current filter opens the folder choice.
        robot.click("All audios")
        robot.waitFor("Podcasts")
        // The choice is expected to show Music by its bare name but Podcasts by its full path
        // under the test folder.
        assertTrue(robot.texts().containsAll(listOf("All audios", "Music", java.io.File(folder.root, "Podcasts").path)))
        robot.click("Podcasts")
        robot.settle("the filtered list") { "song.wav" !in robot.texts() && "talk.mp3" in robot.texts() }
        // After the choice the filter label reads Podcasts, so the chosen folder is named on the
        // list screen as well.
        assertTrue("Podcasts" in robot.texts())
    }

    @Test
    fun choosingARowOpensTheConversionOfThatAudio() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/song.wav", seconds = 2)
        openList(robot).waitFor("song.wav")
        robot.click("song.wav")
        // The text 00:00 / 00:02 is the player position over the 2-second length, a sign that the
        // chosen file has loaded on the conversion screen.
        robot.waitFor("00:00 / 00:02")
        assertTrue("Audio conversion" in robot.texts())
        // The source's own format, WAV, is disabled as a target, while the other formats stay
        // enabled.
        assertFalse(robot.isEnabled("WAV"))
        assertTrue(robot.isEnabled("MP3"))
    }

    /**
     * The first denial only leads back to Home; after the second, the app shows the Open settings
     * dialog instead of asking again. The settings screen is started for a result, and the
     * permission is granted before that result arrives as RESULT_CANCELED. The screen can
     * therefore only move on if the app checks the permission again on return, rather than relying
     * on the result code.
     */
    private fun denyTwiceThenGrantInTheSettings(robot: AppRobot, button: String) {
        robot.start()
        robot.click(button)
        robot.answerPermissionRequest(granted = false)
        assertFalse("Open settings" in robot.texts())
        robot.click(button)
        robot.answerPermissionRequest(granted = false)
        robot.waitFor("Open settings")
        robot.click("Open settings")
        val settings = org.robolectric.Shadows.shadowOf(robot.activity).peekNextStartedActivityForResult()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        robot.grantAudioPermission()
        org.robolectric.Shadows.shadowOf(robot.activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)
    }

    @Test
    fun deniedTwiceShowsTheSettingsDialogInsteadOfTheRequest() {
        val robot = AppRobot(folder.root)
        // Back from the settings with the permission: the list opens.
        denyTwiceThenGrantInTheSettings(robot, "SELECT AUDIO")
        robot.waitFor("No audio found")
    }

    @Test
    fun backFromTheSettingsTheConvertedListShowsTheConvertedAudios() {
        val robot = AppRobot(folder.root)
        // The file sits in Music/AudioConverter, the folder the converted list reads, so it
        // appears once access is granted.
        robot.makeAudio("Music/AudioConverter/alarm.mp3", seconds = 1)
        denyTwiceThenGrantInTheSettings(robot, "My converted audios")
        robot.waitFor("alarm.mp3")
    }

    @Test
    fun grantingThePermissionOpensTheList() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/song.wav", seconds = 1)
        // Nothing is granted beforehand, so the tap raises a request, and answering it with a
        // grant has to open the list.
        robot.start().click("SELECT AUDIO")
        robot.answerPermissionRequest(granted = true)
        robot.waitFor("song.wav")
    }

    /**
     * Starts the activity with ACTION_SEND and the audio in EXTRA_STREAM. When grantFirst is
     * false, the permission comes from answering the request that the shared audio raises. MP3
     * ends up disabled because every shared file here is an MP3, which is the source format.
     */
    private fun share(robot: AppRobot, uri: android.net.Uri, grantFirst: Boolean = true) {
        if (grantFirst) robot.grantAudioPermission()
        robot.start(
            android.content.Intent(robot.app, MainActivity::class.java)
                .setAction(android.content.Intent.ACTION_SEND)
                .setType("audio/*")
                .putExtra(android.content.Intent.EXTRA_STREAM, uri)
        )
        if (!grantFirst) robot.answerPermissionRequest(granted = true)
        robot.waitFor("00:00 / 00:02")
        assertFalse(robot.isEnabled("MP3"))
    }

    @Test
    fun sharedMediaStoreAudioOpensItsConversion() {
        val robot = AppRobot(folder.root)
        val file = robot.makeAudio("Music/shared.mp3", seconds = 2)
        share(robot, robot.mediaStoreUri(file))
    }

    @Test
    fun sharedAudioOpensItsConversionOnceThePermissionIsGranted() {
        val robot = AppRobot(folder.root)
        share(robot, android.net.Uri.fromFile(robot.makeAudio("Music/shared.mp3", seconds = 2)), grantFirst = false)
    }

    @Test
    fun sharedFileOpensItsConversion() {
        val robot = AppRobot(folder.root)
        share(robot, android.net.Uri.fromFile(robot.makeAudio("Music/shared.mp3", seconds = 2)))
    }
}
