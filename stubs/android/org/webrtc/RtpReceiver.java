// Stand-in for org.webrtc (WebRTC): receives the remote peer's track for one m-line. No audio or video.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) { this.track = track; }

    public MediaStreamTrack track() { return track; }
}
