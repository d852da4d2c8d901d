// Stand-in for Google Nearby Connections (not served; a radio device): an endpoint found by discovery.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
    private final String endpointName;

    DiscoveredEndpointInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
