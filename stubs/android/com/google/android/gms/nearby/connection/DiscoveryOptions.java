// Stand-in for Google Nearby Connections (not served; a radio device): discovery options.
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
    private DiscoveryOptions() {}

    public static final class Builder {
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions();
        }
    }
}
