// Stand-in for org.webrtc (WebRTC): key/value constraints; OfferToReceiveAudio/Video shape the offer. No audio or video.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        final String key;
        final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair p : mandatory) if (key.equals(p.key)) return "true".equals(p.value);
        return false;
    }
}
