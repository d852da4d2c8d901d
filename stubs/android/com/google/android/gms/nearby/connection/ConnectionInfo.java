// Stand-in for Google Nearby Connections (not served; a radio device): the other side of a connection request.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;

    ConnectionInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
