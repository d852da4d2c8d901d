// Stand-in for org.webrtc (WebRTC): a View a video track renders into; it draws nothing. No audio or video.
package org.webrtc;

import android.content.Context;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}

    public void setMirror(boolean mirror) {}

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void release() {}
}
