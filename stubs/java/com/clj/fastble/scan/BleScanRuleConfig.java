// Stands in for FastBle's com.clj.fastble.scan.BleScanRuleConfig: which devices a scan keeps, and for how long it runs.
package com.clj.fastble.scan;

import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

public class BleScanRuleConfig {

    private UUID[] serviceUuids;
    private String deviceName;
    private boolean fuzzy;
    private long scanTimeOut;

    /** Scan length in ms; 0 scans until the scan is cancelled. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /**
     * True when the result passes every rule that is set: its name equals the rule's name (or,
     * fuzzy, contains it), and it advertises at least one of the rule's service UUIDs.
     */
    public boolean matches(ScanResult result) {
        String name = result.getDevice().getName();
        if (deviceName != null && (name == null || !(fuzzy ? name.contains(deviceName) : name.equals(deviceName)))) {
            return false;
        }
        if (serviceUuids == null) {
            return true;
        }
        List<ParcelUuid> advertised = result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids();
        for (UUID uuid : serviceUuids) {
            if (advertised != null && advertised.contains(new ParcelUuid(uuid))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String name) {
            config.fuzzy = fuzzy;
            config.deviceName = name;
            return this;
        }

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
