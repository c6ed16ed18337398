// Stand-in for FFmpegKit (com.arthenica.ffmpegkit) that runs Debian's /usr/bin/ffmpeg in a
// ProcessBuilder; progress from "-progress pipe:1" becomes Statistics, stderr lines become Logs.
package com.arthenica.ffmpegkit

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

fun interface FFmpegSessionCompleteCallback { fun apply(session: FFmpegSession) }
fun interface LogCallback { fun apply(log: Log) }
fun interface StatisticsCallback { fun apply(statistics: Statistics) }

/**
 * Logs here carry only the text of one stderr line, while the real Log also gives the session id
 * and a log level.
 */
class Log(val message: String)

/**
 * Statistics here hold only time, size, bitrate and speed; the real class also reports the session
 * id and the video frame number, fps and quality.
 */
class Statistics(val time: Double, val size: Long, val bitrate: Double, val speed: Double)

class ReturnCode(val value: Int) {
    override fun toString() = value.toString()
    companion object {
        const val SUCCESS = 0
        const val CANCEL = 255
        @JvmStatic fun isSuccess(returnCode: ReturnCode?) = returnCode?.value == SUCCESS
        @JvmStatic fun isCancel(returnCode: ReturnCode?) = returnCode?.value == CANCEL
    }
}

class FFmpegSession internal constructor(val sessionId: Long, val arguments: List<String>) {
    @Volatile var returnCode: ReturnCode? = null; internal set
    @Volatile var failStackTrace: String? = null; internal set
    @Volatile internal var process: Process? = null
    @Volatile internal var cancelled = false
}

object FFmpegKit {
    private val nextSessionId = AtomicLong(0)
    private val running = ConcurrentHashMap<Long, FFmpegSession>()
    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "ffmpegkit").apply { isDaemon = true } }
    /**
     * The stub launches a separate ffmpeg program, taken from the system property ffmpegkit.ffmpeg
     * or else /usr/bin/ffmpeg, while the real FFmpegKit runs ffmpeg from a native library inside
     * the app's own process.
     */
    private val ffmpeg = System.getProperty("ffmpegkit.ffmpeg") ?: "/usr/bin/ffmpeg"

    /** Runs [command] on the calling thread and returns the finished session. */
    @JvmStatic
    fun execute(command: String): FFmpegSession = newSession(command).also { run(it, null, null) }

    @JvmStatic
    fun executeAsync(command: String, completeCallback: FFmpegSessionCompleteCallback?): FFmpegSession =
        executeAsync(command, completeCallback, null, null)

    /** Starts [command] on a background thread and returns its session at once. */
    @JvmStatic
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback?,
        logCallback: LogCallback?,
        statisticsCallback: StatisticsCallback?,
    ): FFmpegSession {
        val session = newSession(command)
        executor.execute {
            run(session, logCallback, statisticsCallback)
            guarded { completeCallback?.apply(session) }
        }
        return session
    }

    /** Cancels every running session. */
    @JvmStatic
    fun cancel() = running.keys.forEach { cancel(it) }

    @JvmStatic
    fun cancel(sessionId: Long) {
        val session = running[sessionId] ?: return
        session.cancelled = true
        session.process?.let { stop(it) }
    }

    // SIGTERM lets ffmpeg stop cleanly; kill it if it has not exited 5 s later.
    private fun stop(process: Process) {
        process.destroy()
        executor.execute { if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly() }
    }

    /** Splits on spaces, keeping "double" and 'single' quoted parts as one argument (quotes removed). */
    @JvmStatic
    fun parseArguments(command: String): List<String> {
        val args = ArrayList<String>()
        val current = StringBuilder()
        var inArg = false
        var quote: Char? = null
        for (c in command) {
            when {
                quote != null && c == quote -> quote = null
                quote != null -> current.append(c)
                c == '"' || c == '\'' -> { quote = c; inArg = true }
                c == ' ' || c == '\t' || c == '\n' -> if (inArg) { args += current.toString(); current.clear(); inArg = false }
                else -> { current.append(c); inArg = true }
            }
        }
        if (inArg) args += current.toString()
        return args
    }

    private fun newSession(command: String) =
        FFmpegSession(nextSessionId.incrementAndGet(), parseArguments(command)).also { running[it.sessionId] = it }

    private fun run(session: FFmpegSession, logCallback: LogCallback?, statisticsCallback: StatisticsCallback?) {
        var tempDir: File? = null
        val safFiles = LinkedHashMap<FFmpegKitConfig.SafEntry, File>()
        try {
            val dir = Files.createTempDirectory("ffmpegkit").toFile().also { tempDir = it }
            // Map every SAF token to a temp file; read-mode Uris are copied in first.
            val args = session.arguments.map { arg ->
                FFmpegKitConfig.safToken.replace(arg) { m ->
                    val entry = FFmpegKitConfig.safEntries[m.groupValues[1].toInt()] ?: return@replace m.value
                    safFiles.getOrPut(entry) {
                        val file = File(dir, "saf${m.groupValues[1]}${m.groupValues[2]}")
                        if (entry.isRead) {
                            val input = entry.context.contentResolver.openInputStream(entry.uri)
                                ?: error("Cannot open ${entry.uri} for reading")
                            input.use { i -> file.outputStream().use { i.copyTo(it) } }
                        }
                        file
                    }.absolutePath
                }
            }
            // Unlike the real library, every run here gets fixed flags ahead of the app's
            // arguments, which the app never asked for.
            val process = ProcessBuilder(listOf(ffmpeg, "-nostdin", "-hide_banner", "-progress", "pipe:1", "-nostats") + args).start()
            session.process = process
            if (session.cancelled) stop(process)
            val readers = listOf(
                thread(name = "ffmpegkit-stdout-${session.sessionId}") { readProgress(process, statisticsCallback) },
                thread(name = "ffmpegkit-stderr-${session.sessionId}") {
                    readLines(process.errorStream) { line -> guarded { logCallback?.apply(Log(line)) } }
                },
            )
            var exitCode = process.waitFor()
            readers.forEach { it.join() }
            if (session.cancelled) exitCode = ReturnCode.CANCEL
            if (exitCode == ReturnCode.SUCCESS) {
                // Copy write-mode temp files back; "wt" because plain "w" may leave old bytes past the end.
                for ((entry, file) in safFiles) {
                    if (!entry.isWrite || !file.exists()) continue
                    val output = entry.context.contentResolver.openOutputStream(entry.uri, "wt")
                        ?: error("Cannot open ${entry.uri} for writing")
                    output.use { o -> file.inputStream().use { it.copyTo(o) } }
                }
            }
            session.returnCode = ReturnCode(exitCode)
        } catch (e: Throwable) {
            session.failStackTrace = e.stackTraceToString()
            session.returnCode = ReturnCode(if (session.cancelled) ReturnCode.CANCEL else 1)
        } finally {
            session.process = null
            running.remove(session.sessionId)
            tempDir?.deleteRecursively()
        }
    }

    private fun readProgress(process: Process, callback: StatisticsCallback?) {
        val values = HashMap<String, String>()
        readLines(process.inputStream) { line ->
            val key = line.substringBefore('=').trim()
            values[key] = line.substringAfter('=').trim()
            if (key == "progress") {
                fun number(k: String, suffix: String = "") = values[k]?.removeSuffix(suffix)?.trim()?.toDoubleOrNull() ?: 0.0
                val micros = number(if ("out_time_us" in values) "out_time_us" else "out_time_ms")
                val stats = Statistics(maxOf(micros, 0.0) / 1000.0, number("total_size").toLong(),
                    number("bitrate", "kbits/s"), number("speed", "x"))
                guarded { callback?.apply(stats) }
            }
        }
    }

    // Process.destroy() closes the pipes, so a read may end with "Stream closed".
    private fun readLines(stream: InputStream, onLine: (String) -> Unit) {
        try { stream.bufferedReader().forEachLine(onLine) } catch (_: IOException) { }
    }

    private inline fun guarded(block: () -> Unit) {
        try { block() } catch (e: Exception) { System.err.println("FFmpegKit callback threw: $e") }
    }
}
