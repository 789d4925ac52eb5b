// Stand-in for the com.clj.fastble BLE library, written for this project;
// the real work is done over android.bluetooth (see BleManager).
package com.clj.fastble.scan;

/** Scan rules; only the scan time-out is used. */
public class BleScanRuleConfig {

    private final long scanTimeOut;

    private BleScanRuleConfig(long scanTimeOut) {
        this.scanTimeOut = scanTimeOut;
    }

    /** Scan time-out in milliseconds. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private long scanTimeOut = 10000;

        public Builder setScanTimeOut(long millis) {
            this.scanTimeOut = millis;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(scanTimeOut);
        }
    }
}
