// Stand-in for org.webrtc (WebRTC): a track with an id, a kind and an enabled flag. No audio or video.
package org.webrtc;

public class MediaStreamTrack {
    final String id;
    final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    /** Nothing native is held here; a disposed track is simply off. */
    public void dispose() {
        enabled = false;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
