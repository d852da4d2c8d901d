// Stand-in for org.webrtc (WebRTC): callbacks for creating and applying session descriptions. No audio or video.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
