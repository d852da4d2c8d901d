// Stand-in for org.webrtc (WebRTC): a data channel; messages reach the paired connection's channel in this JVM. No audio or video.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public Init() {}
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    final String label;
    final PeerConnection owner;
    volatile Observer observer;
    /** The channel of the same name on the paired connection, once both connected in this JVM. */
    volatile DataChannel remote;
    volatile boolean open;

    DataChannel(String label, PeerConnection owner) {
        this.label = label;
        this.owner = owner;
    }

    public void registerObserver(Observer observer) { this.observer = observer; }

    /** False until the connection is up; then true, delivered to the peer's channel if the peer is in this JVM. */
    public boolean send(Buffer buffer) {
        if (!open || owner.disposed) return false;
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        boolean binary = buffer.binary;
        PeerConnection.post(() -> {
            DataChannel r = remote;
            Observer o = r == null ? null : r.observer;
            if (o != null && !r.owner.disposed) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        });
        return true;
    }

    void setOpen(boolean value) {
        if (open == value) return;
        open = value;
        Observer o = observer;
        if (o != null && !owner.disposed) o.onStateChange();
    }
}
