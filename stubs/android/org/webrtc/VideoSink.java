// Stand-in for org.webrtc (WebRTC): something a video track can render into. No audio or video.
package org.webrtc;

public interface VideoSink {}
