// Stand-in for org.webrtc (WebRTC): makes peer connections, sources and tracks. No audio or video.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static class Builder {
            private Builder() {}

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }

        private InitializationOptions() {}

        public static Builder builder(Context applicationContext) { return new Builder(); }
    }

    public static class Builder {
        private Builder() {}

        /**
         * These setters ignore their argument in this stub, unlike WebRTC's builder, which passes
         * each factory or module on to the factory it creates.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }

        public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private static volatile boolean initialized;

    private PeerConnectionFactory() {}

    /**
     * This stub only sets the flag, while WebRTC's initialize also loads and sets up its native
     * library.
     */
    public static void initialize(InitializationOptions options) { initialized = true; }

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public void dispose() {}
}
