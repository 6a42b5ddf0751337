// Stands in for FastBle's com.clj.fastble.BleManager: scan, connect, notify, write and MTU done over
// Android's own android.bluetooth API (BluetoothLeScanner and BluetoothGatt).
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Does the BLE work directly on android.bluetooth. A scan is one ScanCallback that runs until
 * cancelScan or the rule's timeout. Each connection is a Link, which is its own gatt callback,
 * stored by MAC. Notify, write and MTU each hold at most one Pending request per link, and the
 * matching gatt answer or a main-thread timeout finishes it once.
 */
public class BleManager {

    private static final String TAG = "musiccp_android_log_java:BleManager";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private static final int NOTIFY = 0, WRITE = 1, MTU = 2, TIMEOUT = -1;
    private static BleManager instance;

    private Handler main;
    private final Map<String, Link> links = new HashMap<>();
    private Application app;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long operateTimeout = 5000;
    private BleScanRuleConfig rule = new BleScanRuleConfig.Builder().build();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback scanUser;
    private List<BleDevice> scanFound;
    private final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        this.app = app;
        main = new Handler(app.getMainLooper());
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** A failed connection attempt is retried up to count times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    /** A notify, write or MTU request not answered within timeout ms fails. */
    public BleManager setOperateTimeout(long timeout) {
        operateTimeout = timeout;
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        rule = config;
    }

    /**
     * Starts an LE scan that reports the devices matching the scan rule. It fails to start
     * (onScanStarted(false)) when the adapter is off or a scan is already running; otherwise it runs
     * until cancelScan or the rule's timeout, and then onScanFinished reports each match once.
     */
    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        final BleScanRuleConfig scanRule = rule;
        scanner = leScanner;
        scanUser = callback;
        scanFound = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (scanCallback != this || !scanRule.matches(result)) {
                    return;
                }
                BleDevice device = new BleDevice(result.getDevice(), result.getRssi());
                callback.onLeScan(device);
                for (BleDevice seen : scanFound) {
                    if (seen.getMac().equals(device.getMac())) {
                        return;
                    }
                }
                scanFound.add(device);
                callback.onScanning(device);
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (log) Log.e(TAG, "scan failed: " + errorCode);
                cancelScan();
            }
        };
        if (log) Log.d(TAG, "scan started");
        callback.onScanStarted(true);
        if (scanRule.getScanTimeOut() > 0) {
            main.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
        scanner.startScan(scanCallback);
    }

    /** Stops a running scan and sends its onScanFinished; does nothing when no scan runs. */
    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        main.removeCallbacks(scanTimeout);
        scanner.stopScan(scanCallback);
        scanCallback = null;
        if (log) Log.d(TAG, "scan finished, " + scanFound.size() + " devices");
        scanUser.onScanFinished(scanFound);
    }

    /**
     * Connects through connectGatt. onStartConnect comes first, then onConnectSuccess once the
     * device is connected and its services are discovered, or onConnectFail after the reconnect
     * attempts; a made connection that ends reports onDisConnected.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        callback.onStartConnect();
        link.open();
    }

    public boolean isConnected(BleDevice bleDevice) {
        Link link = link(bleDevice);
        return link != null && link.connected;
    }

    /** Ends the connection; its onDisConnected reports it as active. */
    public void disconnect(BleDevice bleDevice) {
        Link link = link(bleDevice);
        if (link != null && link.gatt != null) {
            link.active = true;
            link.gatt.disconnect();
        }
    }

    /**
     * Enables notification of the characteristic (and writes its client configuration descriptor
     * if it has one). After onNotifySuccess, each value it notifies goes to onCharacteristicChanged.
     */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        final Link link = link(bleDevice);
        final BluetoothGattCharacteristic c = link == null ? null : link.characteristic(uuidService, uuidNotify);
        if (c == null || !link.gatt.setCharacteristicNotification(c, true)) {
            callback.onNotifyFailure(new BleException("notify: not connected, no characteristic " + uuidNotify + " or refused"));
            return;
        }
        link.notifies.put(c.getUuid(), callback);
        BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD);
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        new Pending(link, NOTIFY) {
            void finish(int status, int value) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onNotifySuccess();
                } else {
                    link.notifies.remove(c.getUuid());
                    callback.onNotifyFailure(error("notify", status));
                }
            }
        };
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!link.gatt.writeDescriptor(descriptor)) {
            link.answer(NOTIFY, BluetoothGatt.GATT_FAILURE, 0);
        }
    }

    /** Writes data to the characteristic in one packet; success reports it as packet 1 of 1. */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, final byte[] data, final BleWriteCallback callback) {
        // FastBle's write splits data longer than 20 bytes into packets by default and reports
        // each one; here the whole array goes out in a single writeCharacteristic.
        Link link = link(bleDevice);
        BluetoothGattCharacteristic c = link == null ? null : link.characteristic(uuidService, uuidWrite);
        if (c == null) {
            callback.onWriteFailure(new BleException("write: not connected or no characteristic " + uuidWrite));
            return;
        }
        new Pending(link, WRITE) {
            void finish(int status, int value) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onWriteSuccess(1, 1, data);
                } else {
                    callback.onWriteFailure(error("write", status));
                }
            }
        };
        c.setValue(data);
        if (!link.gatt.writeCharacteristic(c)) {
            link.answer(WRITE, BluetoothGatt.GATT_FAILURE, 0);
        }
    }

    /** Requests the MTU; onMtuChanged gets the MTU the device agreed to. */
    public void setMtu(BleDevice bleDevice, int mtu, final BleMtuChangedCallback callback) {
        // FastBle rejects an mtu above 512 or below 23 with onSetMTUFailure before asking the
        // device; here any value goes straight to requestMtu.
        Link link = link(bleDevice);
        if (link == null || link.gatt == null) {
            callback.onSetMTUFailure(new BleException("set mtu: not connected"));
            return;
        }
        new Pending(link, MTU) {
            void finish(int status, int value) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onMtuChanged(value);
                } else {
                    callback.onSetMTUFailure(error("set mtu", status));
                }
            }
        };
        if (!link.gatt.requestMtu(mtu)) {
            link.answer(MTU, BluetoothGatt.GATT_FAILURE, 0);
        }
    }

    private Link link(BleDevice bleDevice) {
        return bleDevice == null ? null : links.get(bleDevice.getMac());
    }

    private static BleException error(String operation, int status) {
        return new BleException(operation + (status == TIMEOUT ? ": timed out" : ": gatt status " + status));
    }

    /** A request waiting for its gatt answer: either the answer or the timeout reaches finish, once. */
    private abstract class Pending implements Runnable {
        private final Link link;
        private final int kind;

        Pending(Link link, int kind) {
            this.link = link;
            this.kind = kind;
            link.pending[kind] = this;
            main.postDelayed(this, operateTimeout);
        }

        public void run() {
            if (link.pending[kind] == this) {
                link.answer(kind, TIMEOUT, 0);
            }
        }

        abstract void finish(int status, int value);
    }

    /** One device's connection and the gatt callback that drives it. */
    private class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();
        final Pending[] pending = new Pending[3];
        BluetoothGatt gatt;
        boolean connected;
        boolean active;
        int attempts;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            // No handler is passed, so Android runs this callback's methods on a binder thread,
            // and connect, disconnect, write, notify and MTU results reach the caller there.
            // FastBle delivers them on the main thread; here only timeouts and retries run on
            // main.
            gatt = device.getDevice().connectGatt(app, false, this, BluetoothDevice.TRANSPORT_LE);
        }

        BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        void answer(int kind, int status, int value) {
            Pending p = pending[kind];
            pending[kind] = null;
            if (p != null) {
                main.removeCallbacks(p);
                p.finish(status, value);
            }
        }

        private void failed(BluetoothGatt g, int status) {
            g.close();
            if (attempts++ < reConnectCount) {
                main.postDelayed(this::open, reConnectInterval);
                return;
            }
            links.remove(device.getMac());
            callback.onConnectFail(device, new BleException("connect failed, gatt status " + status));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            gatt = g;
            if (log) Log.d(TAG, device.getMac() + " state " + newState + " status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) {
                    failed(g, status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!connected) {
                    failed(g, status);
                    return;
                }
                connected = false;
                links.remove(device.getMac());
                g.close();
                callback.onDisConnected(active, device, g, status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failed(g, status);
                return;
            }
            connected = true;
            callback.onConnectSuccess(device, g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            answer(NOTIFY, status, 0);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            answer(WRITE, status, 0);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            answer(MTU, status, mtu);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            BleNotifyCallback notify = notifies.get(c.getUuid());
            if (notify != null) {
                notify.onCharacteristicChanged(value);
            }
        }

        /** Before API 33 the value comes only inside the characteristic. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }
    }
}
