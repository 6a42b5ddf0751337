// Stands in for FastBle's com.clj.fastble.callback.BleNotifyCallback: a characteristic's notifications.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** Each value the device notifies, as sent. */
    public abstract void onCharacteristicChanged(byte[] data);
}
