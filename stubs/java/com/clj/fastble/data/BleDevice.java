// Stands in for FastBle's com.clj.fastble.data.BleDevice: one device seen by a scan, with its rssi.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice device;
    private final int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    /** The name the device reports, or null when it has none. */
    public String getName() {
        return device.getName();
    }

    /** The device's Bluetooth address. */
    public String getMac() {
        return device.getAddress();
    }

    /** Signal strength in dBm of the advertisement this device was seen with. */
    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
