// Stand-in for org.webrtc (WebRTC): sends one local track; keeps its encoding parameters. No audio or video.
package org.webrtc;

public class RtpSender {
    private RtpParameters parameters = new RtpParameters();

    RtpSender() {}

    public synchronized RtpParameters getParameters() { return parameters.copy(); }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings.size() != this.parameters.encodings.size()) return false;
        this.parameters = parameters.copy();
        return true;
    }
}
