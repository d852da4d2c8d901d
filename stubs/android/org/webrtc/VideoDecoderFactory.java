// Stand-in for org.webrtc (WebRTC): what a peer-connection factory decodes video with. No audio or video.
package org.webrtc;

public interface VideoDecoderFactory {}
