package com.tallenia.talk.call

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer

// Releases the renderer when the effect is disposed.
internal class RendererReleaser(val renderer: SurfaceViewRenderer) : DisposableEffectResult {
    override fun dispose() {
        // Only releases; VideoSinkRemover detaches the renderer from the track.
        renderer.release()
    }
}
