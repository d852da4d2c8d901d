// Stand-in for org.webrtc (WebRTC): the default decoder factory, a plain object. No audio or video.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
