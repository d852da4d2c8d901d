// Stand-in for org.webrtc (WebRTC): a stream of tracks (Plan B callbacks only; never produced here). No audio or video.
package org.webrtc;

public class MediaStream {
    MediaStream() {}
}
