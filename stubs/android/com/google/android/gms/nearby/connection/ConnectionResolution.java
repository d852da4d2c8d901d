// Stand-in for Google Nearby Connections (not served; a radio device): the outcome of a connection request.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {
    private final Status status;

    ConnectionResolution(Status status) {
        this.status = status;
    }

    /** Status.RESULT_SUCCESS once both sides accepted; 8004 (rejected) or 13 (error) otherwise. */
    public Status getStatus() {
        return status;
    }
}
