// Stand-in for the FFmpeg Android library: the served one wraps ffmpeg executables built for
// Android devices (interpreter /system/bin/linker) and a JNI CPU check, which cannot run here.
// This one runs the machine's `ffmpeg` from PATH.
package com.github.hiteshsondhi88.libffmpeg

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import java.io.File
import java.io.InputStreamReader

/**
 * Runs one ffmpeg command at a time on a background thread and reports it on the main thread.
 */
class FFmpeg private constructor() {

    @Volatile
    private var running = false

    /** Reports onSuccess when an executable `ffmpeg` is on PATH, else onFailure. */
    @Throws(FFmpegNotSupportedException::class)
    fun loadBinary(handler: LoadBinaryResponseHandler) {
        // Unlike the library, which loads its executable in an asynchronous task and throws
        // FFmpegNotSupportedException on an unsupported CPU, this stub never throws and calls
        // every callback synchronously before returning.
        handler.onStart()
        val found = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .any { it.isNotEmpty() && File(it, "ffmpeg").canExecute() }
        if (found) handler.onSuccess() else handler.onFailure()
        handler.onFinish()
    }

    /**
     * Runs `ffmpeg` with the given arguments. Every line it prints (status lines end in '\r') goes
     * to onProgress, then onSuccess or onFailure gets the whole output, then onFinish.
     */
    @Throws(FFmpegCommandAlreadyRunningException::class)
    fun execute(cmd: Array<out String?>?, handler: ExecuteBinaryResponseHandler) {
        synchronized(this) {
            if (running) throw FFmpegCommandAlreadyRunningException("FFmpeg command is already running")
            running = true
        }
        val main = Handler(Looper.getMainLooper())
        val args = listOf("ffmpeg") + cmd.orEmpty().map { it.toString() }
        main.post { handler.onStart() }
        Thread {
            val lines = ArrayList<String>()
            var exitCode = -1
            try {
                val process = ProcessBuilder(args)
                    .redirectInput(File("/dev/null"))
                    .redirectErrorStream(true)
                    .start()
                readLines(InputStreamReader(process.inputStream)) { line ->
                    lines.add(line)
                    main.post { handler.onProgress(line) }
                }
                exitCode = process.waitFor()
            } catch (e: Exception) {
                lines.add(e.toString())
            }
            // Cleared before the last callbacks, so onSuccess or onFinish may start another command.
            running = false
            val output = lines.joinToString("\n")
            main.post {
                if (exitCode == 0) handler.onSuccess(output) else handler.onFailure(output)
                handler.onFinish()
            }
        }.start()
    }

    companion object {
        private var instance: FFmpeg? = null

        /** One shared instance, so a running command blocks execute from every screen. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FFmpeg = instance ?: FFmpeg().also { instance = it }

        /** Calls onLine for every non-empty line, split on '\r' as well as '\n'. */
        internal fun readLines(reader: java.io.Reader, onLine: (String) -> Unit) {
            val line = StringBuilder()
            reader.use {
                while (true) {
                    val c = it.read()
                    if (c == -1 || c == '\r'.code || c == '\n'.code) {
                        if (line.isNotEmpty()) onLine(line.toString())
                        line.setLength(0)
                        if (c == -1) break
                    } else {
                        line.append(c.toChar())
                    }
                }
            }
        }
    }
}
