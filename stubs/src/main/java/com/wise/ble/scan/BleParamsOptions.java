package com.wise.ble.scan;

/**
 * Stands in for the vendor library's BleParamsOptions (com.wise.ble, served by no registry): how
 * long each scan of a cycle lasts, and the pause between two scans.
 */
public class BleParamsOptions {
    private final long backgroundScanPeriod;
    private final long foregroundBetweenScanPeriod;

    private BleParamsOptions(Builder builder) {
        this.backgroundScanPeriod = builder.backgroundScanPeriod;
        this.foregroundBetweenScanPeriod = builder.foregroundBetweenScanPeriod;
    }

    public long getBackgroundScanPeriod() {
        return backgroundScanPeriod;
    }

    public long getForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public static class Builder {
        private long backgroundScanPeriod = 10000;
        private long foregroundBetweenScanPeriod = 300;

        public Builder setBackgroundScanPeriod(long backgroundScanPeriod) {
            this.backgroundScanPeriod = backgroundScanPeriod;
            return this;
        }

        public Builder setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
            this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
            return this;
        }

        public BleParamsOptions build() {
            return new BleParamsOptions(this);
        }
    }
}
