// Stand-in for Google Nearby Connections (not served; a radio device): payloads from a connected peer.
package com.google.android.gms.nearby.connection;

public abstract class PayloadCallback {
    public abstract void onPayloadReceived(String endpointId, Payload payload);

    /** Never called by the in-process medium: a payload arrives whole (a stream as its live InputStream). */
    public abstract void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
}
