package com.tallenia.talk.ui

import android.content.Context
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Tiny M4A/AAC voice recorder to local cache. start() begins recording, stop() returns
 * the recorded file's Uri.
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var file: File? = null

    fun start() {
        // Any recording still running is finalised first. Its Uri is discarded here.
        stop() // safety: end any in-flight recording
        val out = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // API 31 and above use the Context constructor. Older versions only have the no-argument
        // one.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
                else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
        } catch (e: Exception) {
            Log.e("VoiceRecorder", "start failed", e)
            runCatching { r.release() }
            // After a failed start the fields stay null, so stop() returns null.
            recorder = null; file = null
        }
    }

    /** Stops and returns the recorded file Uri, or null if nothing usable was captured. */
    fun stop(): Uri? {
        val r = recorder ?: return null
        // The fields are cleared before stopping, so a failing stop leaves nothing to reuse.
        recorder = null
        val out = file; file = null
        return try {
            r.stop()
            r.release()
            // An empty file counts as nothing captured.
            if (out != null && out.length() > 0) Uri.fromFile(out) else null
        } catch (e: Exception) {
            Log.e("VoiceRecorder", "stop failed", e)
            runCatching { r.release() }
            // MediaRecorder.stop throws when no valid audio was captured, for example on a very
            // quick stop. The partial file is then removed.
            out?.delete()
            null
        }
    }
}
