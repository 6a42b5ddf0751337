// Stands in for FastBle's com.clj.fastble.exception.BleException: why a Bluetooth LE operation failed.
package com.clj.fastble.exception;

public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
