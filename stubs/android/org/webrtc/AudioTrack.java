// Stand-in for org.webrtc (WebRTC): an audio track; it carries no sound. No audio or video.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, "audio"); }
}
