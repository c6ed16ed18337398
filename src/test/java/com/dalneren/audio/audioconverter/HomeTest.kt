/*
 * Starts the app via AppRobot on a fresh temporary folder and checks that the home screen shows
 * the title, the select-audio label and the converted-audios entry.
 */
package com.dalneren.audio.audioconverter

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun startShowsHome() {
        val robot = AppRobot(folder.root).start()
        val texts = robot.texts()
        // Each message is the full text list, so a failure shows what the screen held instead.
        assertTrue(texts.toString(), "Audio Converter" in texts)
        assertTrue(texts.toString(), "SELECT AUDIO" in texts)
        assertTrue(texts.toString(), "My converted audios" in texts)
    }
}
