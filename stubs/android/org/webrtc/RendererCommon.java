// Stand-in for org.webrtc (WebRTC): renderer scaling types and the renderer-events interface. No audio or video.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }

    public interface RendererEvents {}

    private RendererCommon() {}
}
