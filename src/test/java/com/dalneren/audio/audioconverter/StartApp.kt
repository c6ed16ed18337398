package com.dalneren.audio.audioconverter

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way the phone does, under Robolectric, over the audio files of the folder
 * named by -Daudio.folder (and shares -Daudio.share into it when given); prints what the screen
 * shows and saves it as target/screen.png. Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val robot = AppRobot(File(System.getProperty("audio.folder") ?: error("Name a folder of audio files: -Daudio.folder=DIR")))
        robot.grantAudioPermission()
        val intent = Intent(robot.app, MainActivity::class.java)
        System.getProperty("audio.share")?.let { shared ->
            intent.action = Intent.ACTION_SEND
            intent.type = "audio/*"
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(shared).absoluteFile))
        }
        robot.start(intent)
        val until = System.currentTimeMillis() + 3_000
        robot.settle { System.currentTimeMillis() > until }
        println("Screen texts:")
        robot.texts().forEach { println("  $it") }

        val view = robot.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }
}
