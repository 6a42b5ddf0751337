// Stands in for FastBle's com.clj.fastble.callback.BleScanCallback: what a BleManager scan reports.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /** Called once when the scan starts, false if it could not start. */
    public abstract void onScanStarted(boolean success);

    /** Called for every advertisement of a device that matches the scan rule. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Called the first time a matching device is seen in this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** Called once when the scan ends, with each matching device seen, once. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
