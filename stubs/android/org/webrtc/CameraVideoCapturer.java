// Stand-in for org.webrtc (WebRTC): a camera capturer (no camera exists here, so none is ever made). No audio or video.
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {}

    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    void switchCamera(CameraSwitchHandler handler);
}
