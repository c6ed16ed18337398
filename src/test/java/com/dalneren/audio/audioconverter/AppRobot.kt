package com.dalneren.audio.audioconverter

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlinx.coroutines.awaitCancellation
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import stubs.mediastore.MediaStoreProvider

/**
 * Does the phone's and the user's part: the MediaStore stand-in over [audioFolder], the audio
 * permission, the start of MainActivity, and reading and tapping what Compose shows.
 */
class AppRobot(val audioFolder: File) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var activity: MainActivity
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

    init {
        // The folder plays the phone's shared storage.
        ShadowEnvironment.setExternalStorageDirectory(audioFolder.toPath())
        MediaStoreProvider.root = audioFolder
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    fun grantAudioPermission() = shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)

    @OptIn(InternalComposeUiApi::class)
    fun start(intent: Intent = Intent(app, MainActivity::class.java)): AppRobot {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // As Compose's own test rules do, endless animations (shimmer, a popup's position polling)
        // wait instead of asking for frames forever, so the looper can become idle.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(SkipInfiniteAnimations) }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        settle()
        return this
    }

    /** Recreates the activity, as a rotation does. */
    fun recreate() {
        activity = controller.recreate().get()
        settle()
    }

    private object SkipInfiniteAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    /** Runs the main looper, with time for the app's background work, until [done] holds. */
    fun settle(what: String = "the app to settle", timeoutMs: Long = 20_000, done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
            if (done()) return
            if (System.currentTimeMillis() > end) fail("Waited for $what; the screen shows ${texts()}")
            Thread.sleep(20)
        }
    }

    fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .flatMap { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

    private fun SemanticsNode.labels(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.labels() }

    fun waitFor(text: String) = settle("\"$text\"") { text in texts() }

    fun waitForAny(predicate: (String) -> Boolean) = settle("a matching text") { texts().any(predicate) }

    private fun nodeWith(text: String): SemanticsNode =
        nodes().lastOrNull { text in it.labels() } ?: throw AssertionError("No \"$text\" in ${texts()}")

    /** Taps the nearest clickable node that holds [text]. */
    fun click(text: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val onClick = nodes().filter { text in it.labels() }.asReversed().firstNotNullOfOrNull { found ->
            generateSequence(found) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(action)?.action }
        } ?: throw AssertionError("No clickable \"$text\" in ${texts()}")
        onClick()
        settle()
    }

    /** Taps the [index]th button that shows no text or description of its own, in screen order. */
    fun clickUnlabeled(index: Int) {
        val buttons = nodes().filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null && flatten(node).all { it.labels().isEmpty() }
        }
        buttons[index].config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Answers the last permission request the app made, as the user would. */
    fun answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) grantAudioPermission()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // What the system does when the request ends: the activity may ask again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
        settle()
    }

    fun isEnabled(text: String): Boolean {
        var node: SemanticsNode? = nodeWith(text)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        return node != null && SemanticsProperties.Disabled !in node.config
    }

    /** Types [value] into the text field on screen. */
    fun type(value: String) {
        val field = nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    /** The MediaStore item Uri of [file]. */
    fun mediaStoreUri(file: File): Uri = app.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf("_id"), "_data=?", arrayOf(file.path), null
    )!!.use { it.moveToFirst(); ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.getLong(0)) }

    /** Gives or takes the user's "modify system settings" switch. */
    fun allowWriteSettings(allowed: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )

    /** Makes a real audio file of [seconds] with Debian's ffmpeg. */
    fun makeAudio(path: String, seconds: Int = 2, lastModified: Long? = null): File {
        val file = File(audioFolder, path).apply { parentFile.mkdirs() }
        val process = ProcessBuilder(
            "ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds",
            file.absolutePath
        ).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        lastModified?.let { file.setLastModified(it) }
        return file
    }
}
