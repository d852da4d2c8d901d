// Stand-in for Google Nearby Connections (not served; a radio device): entry point to the in-process medium.
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() {}

    /** Every call gives a new client with its own endpoint id, as a separate device would have. */
    public static ConnectionsClient getConnectionsClient(Context context) {
        return new ConnectionsClient();
    }
}
