// Stand-in for Google Nearby Connections (not served; a radio device): advertising options.
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
    private AdvertisingOptions() {}

    public static final class Builder {
        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public AdvertisingOptions build() {
            return new AdvertisingOptions();
        }
    }
}
