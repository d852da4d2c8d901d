// Stand-in for org.webrtc (WebRTC): the audio device a peer-connection factory plays and records with. No audio or video.
package org.webrtc.audio;

public interface AudioDeviceModule {}
