/*
 * Covers the list of converted audios, which shows only files under Music/AudioConverter, and the
 * actions in a row's menu: rename, delete after confirmation, share and set as ringtone. Each test
 * makes its files through the robot, grants the permission and opens the list from Home. openMenu
 * then taps More options, and click takes the last node on screen with that text.
 */
package com.dalneren.audio.audioconverter

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConvertedListTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * The permission is granted first, so the tap opens the list without a request.
     */
    private fun openConvertedList(robot: AppRobot): AppRobot {
        robot.grantAudioPermission()
        robot.start().click("My converted audios")
        return robot
    }

    /**
     * Waits for the row before tapping More options, then waits for Rename as a sign that the menu
     * is open.
     */
    private fun openMenu(robot: AppRobot, name: String) {
        robot.waitFor(name)
        robot.click("More options")
        robot.waitFor("Rename")
    }

    @Test
    fun listsOnlyTheConvertedAudios() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/AudioConverter/done.mp3", seconds = 1)
        robot.makeAudio("Music/other.wav", seconds = 1)
        openConvertedList(robot).waitFor("done.mp3")
        assertFalse("other.wav" in robot.texts())
    }

    @Test
    fun withoutConvertedAudiosTheListSaysSo() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/other.wav", seconds = 1)
        openConvertedList(robot).waitFor("No audio found")
    }

    @Test
    fun renameKeepsTheExtension() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/AudioConverter/song.mp3", seconds = 1)
        openMenu(openConvertedList(robot), "song.mp3")
        robot.click("Rename")
        // Only the stem is typed; the rename keeps .mp3, so live becomes live.mp3 and song.mp3 is
        // gone.
        robot.type("live")
        robot.click("Done")
        robot.waitFor("live.mp3")
        assertTrue(File(folder.root, "Music/AudioConverter/live.mp3").exists())
        assertFalse(File(folder.root, "Music/AudioConverter/song.mp3").exists())
    }

    @Test
    fun renameToATakenNameKeepsBothFiles() {
        val robot = AppRobot(folder.root)
        // Newest first: song.mp3 is the last row, whose menu openMenu opens.
        val song = robot.makeAudio("Music/AudioConverter/song.mp3", seconds = 1, lastModified = 1_000_000_000_000)
        val other = robot.makeAudio("Music/AudioConverter/other.mp3", seconds = 2, lastModified = 1_100_000_000_000)
        val otherSize = other.length()
        openMenu(openConvertedList(robot), "song.mp3")
        robot.click("Rename")
        // Renaming to other collides with other.mp3. Neither file may be lost: song.mp3 must still
        // exist and other.mp3 must keep its byte length.
        robot.type("other")
        robot.click("Done")
        assertTrue(song.exists())
        assertEquals(otherSize, other.length())
        // The rows are polled for, because the list may reload after the rename attempt.
        robot.settle("both rows") { robot.texts().containsAll(listOf("song.mp3", "other.mp3")) }
    }

    @Test
    fun deleteAfterConfirmRemovesFileAndRow() {
        val robot = AppRobot(folder.root)
        val file = robot.makeAudio("Music/AudioConverter/song.mp3", seconds = 1)
        openMenu(openConvertedList(robot), "song.mp3")
        robot.click("Delete")
        robot.waitFor("Do you really want to delete this audio?")
        robot.click("Delete")
        robot.waitFor("No audio found")
        assertFalse(file.exists())
    }

    @Test
    fun aFailedDeleteSaysSo() {
        val robot = AppRobot(folder.root)
        val file = robot.makeAudio("Music/AudioConverter/song.mp3", seconds = 1)
        openMenu(openConvertedList(robot), "song.mp3")
        robot.click("Delete")
        robot.waitFor("Do you really want to delete this audio?")
        // Another app removes the audio while the dialog is open.
        robot.app.contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", arrayOf(file.path))
        robot.click("Delete")
        robot.settle("the failure") { ShadowToast.getTextOfLatestToast() == "Unable to delete audio" }
    }

    @Test
    fun shareAndRingtoneFromTheMenu() {
        val robot = AppRobot(folder.root)
        robot.makeAudio("Music/AudioConverter/song.mp3", seconds = 1)
        openMenu(openConvertedList(robot), "song.mp3")
        robot.click("Share")
        // Share sends a chooser around an ACTION_SEND. Its stream is a content Uri from the app's
        // own provider authority, ending in the file name, unlike the MediaStore Uri the result
        // screen shares.
        val chooser = shadowOf(robot.activity).nextStartedActivityForResult.intent
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.dalneren.audio.audioconverter.provider", stream.authority)
        assertEquals("song.mp3", stream.lastPathSegment)

        // With the write-settings op errored, the menu's ringtone action asks for the setting,
        // just as the result screen does.
        robot.allowWriteSettings(false)
        robot.click("More options")
        robot.click("Set as ringtone")
        robot.waitFor("Allow the app to modify system settings to set the ringtone.")
    }
}
