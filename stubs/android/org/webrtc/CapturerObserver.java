// Stand-in for org.webrtc (WebRTC): where a capturer delivers frames (none are delivered here). No audio or video.
package org.webrtc;

public interface CapturerObserver {}
