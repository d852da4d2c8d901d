// Stand-in for org.webrtc (WebRTC): what a peer-connection factory encodes video with. No audio or video.
package org.webrtc;

public interface VideoEncoderFactory {}
