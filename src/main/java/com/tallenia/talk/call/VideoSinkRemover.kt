package com.tallenia.talk.call

import androidx.compose.runtime.DisposableEffectResult

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

// Removes the renderer from the video track, if any, when the effect is disposed.
internal class VideoSinkRemover(
    val track: VideoTrack?,
    val renderer: SurfaceViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        // A null track is skipped, and the renderer is not released here.
        track?.removeSink(renderer)
    }
}
