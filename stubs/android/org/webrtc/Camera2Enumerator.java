// Stand-in for org.webrtc (WebRTC): lists the device's cameras; there are none here, so calls run audio-only. No audio or video.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() { return new String[0]; }

    public boolean isFrontFacing(String deviceName) { return false; }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        throw new IllegalArgumentException("No such camera: " + deviceName);
    }
}
