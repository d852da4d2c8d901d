// Stand-in for org.webrtc (WebRTC): a sender's encodings (bitrate and frame-rate limits). No audio or video.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    /**
     * This stub keeps only the bitrate and frame-rate limits, while WebRTC's Encoding also has
     * fields such as active and rid.
     */
    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;

        Encoding() {}
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() { encodings.add(new Encoding()); }

    RtpParameters copy() {
        RtpParameters c = new RtpParameters();
        c.encodings.clear();
        for (Encoding e : encodings) {
            Encoding n = new Encoding();
            n.maxBitrateBps = e.maxBitrateBps;
            n.minBitrateBps = e.minBitrateBps;
            n.maxFramerate = e.maxFramerate;
            c.encodings.add(n);
        }
        return c;
    }
}
