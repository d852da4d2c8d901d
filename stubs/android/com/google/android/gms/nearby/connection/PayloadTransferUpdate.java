// Stand-in for Google Nearby Connections (not served; a radio device): transfer progress (never reported here).
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
    private PayloadTransferUpdate() {}
}
