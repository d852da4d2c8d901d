// Stand-in for org.webrtc (WebRTC): a video track that keeps its sinks; no frames ever flow. No audio or video.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id) { super(id, "video"); }

    public void addSink(VideoSink sink) { sinks.add(sink); }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
