package com.tallenia.talk.ui

import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tiny singleton so only one voice note plays at a time, with progress + playback speed. */
object VoiceNotePlayer {
    private var player: MediaPlayer? = null
    var currentUrl: String? by mutableStateOf(null)
        private set
    var playing: Boolean by mutableStateOf(false)
        private set
    /** Playback position / duration (ms) of the current note, for the inline seek bar. */
    var positionMs: Int by mutableStateOf(0)
        private set
    var durationMs: Int by mutableStateOf(0)
        private set
    /** Playback speed (0.5× / 1× / 1.5× / 2×). */
    var speed: Float by mutableStateOf(1f)
        private set

    /**
     * Whole speeds drop the decimal: 1f shows "1×", while 1.5f shows "1.5×".
     */
    val speedLabel: String get() = (if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()) + "×"

    /**
     * Play/pause the voice note at [url]. [onComplete] runs when THIS clip finishes playing
     * (not on pause/replace).
     */
    fun toggle(url: String, onComplete: (() -> Unit)? = null) {
        // The same URL with a live player just pauses or resumes. Anything else starts a fresh
        // player.
        if (currentUrl == url && player != null) {
            if (playing) pause() else resume()
            return
        }
        play(url, onComplete)
    }

    private fun play(url: String, onComplete: (() -> Unit)? = null) {
        // Releasing first ensures only one note plays at a time.
        release()
        currentUrl = url
        positionMs = 0
        durationMs = 0
        // This replaces the previous clip's hook, so only the newest clip's completion is
        // reported.
        completeHook = onComplete
        val mp = MediaPlayer().apply {
            runCatching {
                setDataSource(url)
                setOnPreparedListener { m ->
                    durationMs = m.duration.coerceAtLeast(0)
                    m.start(); playing = true; applySpeed()
                }
                setOnCompletionListener {
                    playing = false
                    positionMs = 0
                    runCatching { it.seekTo(0) }     // rewind so the note can be replayed
                    completeHook?.let { h -> completeHook = null; h() }  // fire the hook once, then clear it
                }
                prepareAsync()
            }.onFailure { this@VoiceNotePlayer.release() }   // forget the note, so a tap tries again
        }
        player = mp
    }

    private var completeHook: (() -> Unit)? = null

    fun pause() { runCatching { player?.pause() }; playing = false }
    fun resume() { runCatching { player?.start() }; playing = true; applySpeed() }
    /**
     * The position updates immediately, even while paused, so the seek bar follows the drag.
     */
    fun seekTo(ms: Int) { runCatching { player?.seekTo(ms) }; positionMs = ms }

    fun cycleSpeed() {
        // The cycle is 0.5 → 1 → 1.5 → 2 → 0.5. Any other value, such as one set by selectSpeed,
        // restarts at 0.5.
        speed = when (speed) { 0.5f -> 1f; 1f -> 1.5f; 1.5f -> 2f; else -> 0.5f }
        // While paused, the new speed is only stored. resume() applies it.
        if (playing) applySpeed()
    }

    fun selectSpeed(s: Float) {
        speed = s
        if (playing) applySpeed()
    }

    private fun applySpeed() {
        val p = player ?: return
        runCatching { p.playbackParams = p.playbackParams.setSpeed(speed) }
    }

    /** Keep the progress collector in sync while a note plays. */
    fun tick() { runCatching { player?.let { if (playing) positionMs = it.currentPosition } } }

    fun stopAll() = release()

    /**
     * Speed is kept across notes. Only per-note state is reset.
     */
    private fun release() {
        runCatching { player?.release() }
        player = null
        playing = false
        positionMs = 0
        currentUrl = null
    }
}
