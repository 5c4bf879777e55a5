/*
 * Records microphone audio, one recording at a time, to a new AAC file in an MPEG-4 container
 * under the app's recordings folder. start opens the recorder and keeps the file and a monotonic
 * start time, so stop or cancel must follow to free the recorder. stop keeps the file and reports
 * its length in seconds. cancel, or a stop that fails, deletes the file instead.
 */
package com.zensanex.dailyprogress.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

internal class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var output: File? = null
    private var startedAt = 0L

    fun start(): File {
        // Only one recording at a time, so calling start twice without stop or cancel throws.
        check(recorder == null) { "录音已经开始" }
        val directory = File(context.filesDir, "recordings").apply { mkdirs() }
        val file = File(directory, "speaking_${System.currentTimeMillis()}.m4a")
        recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(44_100)
            setAudioEncodingBitRate(128_000)
            setOutputFile(file.absolutePath)
            // A recorder that fails to prepare or start is released before the error goes on.
            runCatching { prepare(); start() }.onFailure { release() }.getOrThrow()
        }
        output = file
        // Elapsed realtime is monotonic, so changes to the wall clock do not skew the reported
        // length.
        startedAt = SystemClock.elapsedRealtime()
        return file
    }

    fun stop(): Pair<File, Int>? {
        val active = recorder ?: return null
        val file = output ?: return null
        // Whole seconds are rounded down but never below 1, so a 0.4 s recording reports 1.
        val seconds = ((SystemClock.elapsedRealtime() - startedAt) / 1_000L).toInt().coerceAtLeast(1)
        return try {
            active.stop()
            active.release()
            recorder = null
            output = null
            file to seconds
        } catch (_: RuntimeException) {
            active.release()
            recorder = null
            output = null
            file.delete()
            null
        }
    }

    fun cancel() {
        val file = output
        // Stopping may fail if nothing was recorded yet; the recording is discarded anyway.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        output = null
        file?.delete()
    }
}
