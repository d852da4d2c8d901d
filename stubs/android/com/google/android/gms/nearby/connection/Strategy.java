// Stand-in for Google Nearby Connections (not served; a radio device): the connection topology (one medium here, so only a name).
package com.google.android.gms.nearby.connection;

public final class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy();

    private Strategy() {}
}
