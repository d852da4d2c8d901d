/*
 * Compose disposal result that releases the wrapped ExoPlayer when its effect is disposed.
 */
package com.tallenia.talk.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerRelease(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
