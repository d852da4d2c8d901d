// Stand-in for org.webrtc (WebRTC): the Java audio device module; it opens no device. No audio or video.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static class Builder {
        private Builder() {}

        public AudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }

    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) { return new Builder(); }
}
