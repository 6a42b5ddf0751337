// Stands in for FastBle's com.clj.fastble.callback.BleMtuChangedCallback: the outcome of an MTU request.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    /** The MTU the device agreed to. */
    public abstract void onMtuChanged(int mtu);
}
