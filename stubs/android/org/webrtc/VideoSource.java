// Stand-in for org.webrtc (WebRTC): the source a camera capturer feeds a video track through. No audio or video.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    VideoSource() {}

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public void dispose() {}
}
