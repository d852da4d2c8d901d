// Stand-in for org.webrtc (WebRTC): the shared EGL context, here a plain object. No audio or video.
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    private EglBase() {}

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
