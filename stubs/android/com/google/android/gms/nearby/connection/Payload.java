// Stand-in for Google Nearby Connections (not served; a radio device): data sent to a peer.
package com.google.android.gms.nearby.connection;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class Payload {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int BYTES = 1;
        int FILE = 2;
        int STREAM = 3;
    }

    public static final class Stream {
        private final InputStream in;

        Stream(InputStream in) {
            this.in = in;
        }

        public InputStream asInputStream() {
            return in;
        }
    }

    private final int type;
    private final byte[] bytes;
    private final Stream stream;

    private Payload(int type, byte[] bytes, Stream stream) {
        this.type = type;
        this.bytes = bytes;
        this.stream = stream;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(Type.BYTES, bytes, null);
    }

    /** The medium hands this very stream to the peer, which reads what the sender writes into it. */
    public static Payload fromStream(InputStream stream) {
        return new Payload(Type.STREAM, null, new Stream(stream));
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public Stream asStream() {
        return stream;
    }

    /** What the peer receives: its own copy of the bytes, or the same stream. */
    Payload copyForPeer() {
        return new Payload(type, bytes == null ? null : bytes.clone(), stream);
    }
}
