// Stand-in for org.webrtc (WebRTC): the transceiver handed to onTrack for a remote m-line. No audio or video.
package org.webrtc;

public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) { this.receiver = receiver; }

    public RtpReceiver getReceiver() { return receiver; }
}
