// Stand-in for org.webrtc (WebRTC): the microphone source an audio track is made from. No audio or video.
package org.webrtc;

public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
