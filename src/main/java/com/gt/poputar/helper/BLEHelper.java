/*
 * Wraps the FastBle BleManager so that a native layer can check Bluetooth readiness, scan for
 * devices, connect to one of them, exchange data and follow adapter state. Every result goes out
 * through the four static native callbacks, and states are sent as BleStateEnum ordinals. A scan
 * gathers sightings into staging maps. About every two seconds it copies them into the published
 * maps and sends them as a JSON list, and connect(String) accepts only MACs found in that
 * published list. The connected device in cubleDevice is shared by the scan callback, the GATT
 * callbacks, the adapter broadcast receiver and sendData.
 */
package com.gt.poputar.helper;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.gt.poputar.CurrentEnv;
import com.gt.poputar.PoputarActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BLEHelper {

    /**
     * Published devices keyed by MAC, replaced at each scan publish; connect(String) looks MACs up
     * only here.
     */
    private Map<String, BleDevice> deviceMap = new HashMap<>();
    private Map<String, BLEDeviceInfo> deviceInfoMap = new HashMap<>();
    /**
     * Staging maps filled by onLeScan between publishes; only the first sighting of each MAC is
     * kept, so a later RSSI is ignored until the maps are cleared.
     */
    private Map<String, BleDevice> deviceMapScan = new HashMap<>();
    private Map<String, BLEDeviceInfo> deviceInfoMapScan = new HashMap<>();

    /**
     * Throttle state for onLeScan: last log time per MAC and time of the last publish, both reset
     * in onScanFinished.
     */
    private Map<String, Long> lastLogTimeMap = new HashMap<>();
    private long lastCallbackTime = 0;
    private static final long LOG_DEBOUNCE_INTERVAL_MS = 2000;
    
    /**
     * Volatile so that writes from scan callbacks and stopScan are seen by callers on other
     * threads; each startScan method sets it before scanning, which makes a second start request a
     * no-op.
     */
    private volatile boolean isScanning = false;

    private static final String UUID_SEND = "0000DC86-0000-1000-8000-00805F9B34FB";
    private static final String UUID_RECV = "0000FFA3-0000-1000-8000-00805F9B34FB";
    private final String UUID_SERVICE = "0000FFA0-0000-1000-8000-00805F9B34FB";
    /**
     * Currently connected device or null; set on connect success and cleared on connect failure,
     * on disconnect and on adapter off; onLeScan uses it to flag isConnected and sendData writes
     * to it.
     */
    private BleDevice cubleDevice;
    private HashMap<String,BluetoothGattCharacteristic> mHashMap = new HashMap<>();
    /**
     * Unity when created by the no-argument getter, Other when created with an Activity;
     * checkBleState reports through stateCallBack only for Unity.
     */
    private CurrentEnv env;
    /**
     * Shared instance; whichever getter runs first fixes env and activity, and later calls, even
     * with another Activity, return that same instance.
     */
    public static BLEHelper BLEHelperInstance;
    private Activity activity;
    
    /**
     * Per-device snapshot that is serialized into the list JSON sent by bleInfoCallBack.
     */
    public static class BLEDeviceInfo {
        public String name;
        public String mac;
        public int rssi;
        public boolean isConnected;
        
        public BLEDeviceInfo(String name, String mac, int rssi, boolean isConnected) {
            this.name = name;
            this.mac = mac;
            this.rssi = rssi;
            this.isConnected = isConnected;
        }
        
        /**
         * Fields go in unescaped; e.g. name poputar, rssi -60, not connected gives
         * {"name":"poputar","mac":"…","rssi":-60,"isConnected":false}, the boolean unquoted.
         */
        public String toJsonString() {
            return String.format("{\"name\":\"%s\",\"mac\":\"%s\",\"rssi\":%d,\"isConnected\":%s}", 
                name, mac, rssi, isConnected);
        }
    }
    
    /**
     * Unity path: takes PoputarActivity.sContext as its activity, which must already be set
     * because initBleManager dereferences it.
     */
    public static BLEHelper getBLEHelper(){
        if(BLEHelperInstance == null){
            BLEHelperInstance = new BLEHelper();
        }
        return BLEHelperInstance;
    }

    /**
     * Non-Unity path; the given Activity is used only if no instance exists yet.
     */
    public static BLEHelper getBLEHelper(Activity activity){
        if(BLEHelperInstance == null){
            BLEHelperInstance = new BLEHelper(activity);
        }
        return BLEHelperInstance;
    }
    /**
     * From Android 12 on only the Bluetooth runtime permission is checked; below that, location
     * permission and then location services must both pass; the adapter is queried only when every
     * check returned true.
     */
    public void checkBle(){
        Log.d("musiccp_android_log_java:BLEHelper", "checkBle");
        boolean next;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            next = checkBluetoothPermission();
        }
        else {
            next = checkLocationPermission();
            if(next) {
                next = checkGpsState();
            }
        }
        if(next) {
            checkBleState();
        }
    }

    /**
     * A false result stops checkBle; denial is reported by unBluetoothPermission, not here.
     */
    public boolean checkBluetoothPermission() {
        return PermissionHelper.getInstance(activity).requestBLE();
    }

    public void unBluetoothPermission(){
        // Sends Unauthorized, ordinal 3.
        stateCallBack(BleStateEnum.Unauthorized.ordinal());
    }

    public boolean checkLocationPermission(){
        return PermissionHelper.getInstance(activity).requestLocation();
    }

    public void unLocationPermission(){
        // Sends unLocationPermission, ordinal 8.
        stateCallBack(BleStateEnum.unLocationPermission.ordinal());
    }

    /**
     * Reports GpsOff, ordinal 7, when location services are off, and returns false so checkBle
     * stops.
     */
    public boolean checkGpsState(){
        Log.d("musiccp_android_log_java:BLEHelper", "checkGpsState");
        if(!checkGPSIsOpen(activity)){
            stateCallBack(BleStateEnum.GpsOff.ordinal());
            return false;
        }
        return true;
    }

    /**
     * Android 9 and later ask LocationManager; older versions read LOCATION_MODE, and a missing
     * setting counts as off.
     */
    private boolean checkGPSIsOpen(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager != null && locationManager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                Log.e("musiccp_android_log_java:BLEHelper", "checkGPSIsOpen error", e);
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * Reports Unsupported (2) when there is no adapter, else PoweredOn (5) or PoweredOff (4); in
     * the Other env these states are only logged.
     */
    public void checkBleState(){
        Log.d("musiccp_android_log_java:BLEHelper", "checkBleState");
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = null;
        if(bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if(bluetoothAdapter == null){
            Log.e("musiccp_android_log_java:BLEHelper", "BluetoothAdapter is null");
            if (env.equals(CurrentEnv.Unity)) {
                stateCallBack(BleStateEnum.Unsupported.ordinal());
            }
        }else {
            boolean isEnabled = bluetoothAdapter.isEnabled();
            Log.d("musiccp_android_log_java:isEnabled", "isEnabled:" + isEnabled);
            if (isEnabled) {
                if (env.equals(CurrentEnv.Unity)) {
                    stateCallBack(BleStateEnum.PoweredOn.ordinal());
                }else{
                    Log.d("musiccp_android_log_java:BLEHelper", "BleState - PoweredOn");
                }
            }else {
                if (env.equals(CurrentEnv.Unity)) {
                    stateCallBack(BleStateEnum.PoweredOff.ordinal());
                }else{
                    Log.d("musiccp_android_log_java:BLEHelper", "BleState - PoweredOff");
                }
            }
        }
    }

    /**
     * Adapter state listener; unlike checkBleState it calls stateCallBack whatever the env.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // The default 0 matches none of the cases, so an intent without EXTRA_STATE is
                    // ignored.
                    switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.e("musiccp_android_log_java:BLEHelper", "onReceive---------STATE_OFF");
                            // connectCallBack(false) is sent before cubleDevice is cleared, and
                            // only when a device was connected.
                            if(cubleDevice != null) {
                                Log.d("musiccp_android_log_java:BLEHelper", "Device was connected, notifying disconnect due to Bluetooth OFF");
                                connectCallBack(false);
                                cubleDevice = null;
                            }
                            // Scan stops and all device maps empty, so no device from before
                            // power-off can be published or reached through connect(String).
                            stopScan();
                            ClaerScanMap();
                            MidiDeviceHelper midiHelper = MidiDeviceHelper.getInstance(activity);
                            if (midiHelper != null) {
                                Log.d("musiccp_android_log_java:BLEHelper", "Notifying MidiDeviceHelper to clear all BLE MIDI devices due to Bluetooth OFF");
                                midiHelper.clearAllBleMidiDevicesOnBluetoothOff();
                            }
                            // PoweredOff is reported last, after the connection, scan and MIDI
                            // state are cleared.
                            stateCallBack(BleStateEnum.PoweredOff.ordinal());
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e("musiccp_android_log_java:BLEHelper", "onReceive---------STATE_TURNING_ON");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.e("musiccp_android_log_java:BLEHelper", "onReceive---------STATE_ON");
                            stateCallBack(BleStateEnum.PoweredOn.ordinal());
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("musiccp_android_log_java:BLEHelper", "onReceive---------STATE_TURNING_OFF");
                            break;
                    }
            }
        }
    };

    private BLEHelper(Activity activity) {
        this.activity = activity;
        this.env = CurrentEnv.Other;
        initBleManager();
    }

    private BLEHelper() {
        this.env = CurrentEnv.Unity;
        this.activity = PoputarActivity.sContext;
        initBleManager();
    }

    /**
     * Sets 5 reconnect attempts 500 ms apart and a 50000 ms operation timeout for every later
     * BleManager call.
     */
    private void initBleManager(){
        BleManager.getInstance().init(activity.getApplication());
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(5, 500)
                .setOperateTimeout(50000);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver lives with the application, as this helper does; adapter on/off changes are
        // reported through it.
        activity.getApplicationContext().registerReceiver(mReceiver, filter);
    }



    /**
     * Ordinals are the int codes sent to stateCallBack, Unknown 0 through unLocationPermission 8;
     * reordering entries changes what the native side receives.
     */
    private enum BleStateEnum {
        Unknown,
        Resetting,
        Unsupported,
        Unauthorized,
        PoweredOff,
        PoweredOn,
        Error,
        GpsOff,
        unLocationPermission,
    }

    /**
     * On Android 12+ missing permissions are only logged and the scan still starts. Only the
     * published maps are cleared, not staging, and the scan rule filters by the name populele.
     */
    private void startScanPopulele() {
        if (isScanning) {
            Log.d("musiccp_android_log_java:BLEHelper", "Scan already in progress, ignoring startScan command.");
            return;
        }

        Log.i("musiccp_android_log_java:startScan", "startScan with Populele");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int connectPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT);
            int scanPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN);

            Log.i("musiccp_android_log_java:BLEHelper", "=== Populele Scan Permission Check ===");
            Log.i("musiccp_android_log_java:BLEHelper", "BLUETOOTH_CONNECT: " + (connectPermission == android.content.pm.PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
            Log.i("musiccp_android_log_java:BLEHelper", "BLUETOOTH_SCAN: " + (scanPermission == android.content.pm.PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));

            if (connectPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.e("musiccp_android_log_java:BLEHelper", "⚠️ BLUETOOTH_CONNECT not granted! Device names will be obfuscated to NZ... format!");
                Log.e("musiccp_android_log_java:BLEHelper", "⚠️ Cannot scan Poputar by DeviceName. Please grant BLUETOOTH_CONNECT permission.");
            }
        }

        deviceMap.clear();
        deviceInfoMap.clear();
        // Set before Scan so that a repeat call during startup is ignored; onScanStarted(false)
        // resets it.
        isScanning = true;
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder()
                .setScanTimeOut(0);

        builder.setDeviceName(false,"populele");

        BleScanRuleConfig scanRuleConfig = builder.build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        Scan();
    }

    /**
     * Same flow as startScanPopulele with the name poputar.
     */
    private void startScanPoputar() {
        if (isScanning) {
            Log.d("musiccp_android_log_java:BLEHelper", "Scan already in progress, ignoring startScan command.");
            return;
        }

        Log.i("musiccp_android_log_java:startScan", "startScan with Poputar");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int connectPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT);
            int scanPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN);

            Log.i("musiccp_android_log_java:BLEHelper", "=== Poputar Scan Permission Check ===");
            Log.i("musiccp_android_log_java:BLEHelper", "BLUETOOTH_CONNECT: " + (connectPermission == android.content.pm.PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
            Log.i("musiccp_android_log_java:BLEHelper", "BLUETOOTH_SCAN: " + (scanPermission == android.content.pm.PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));

            if (connectPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                Log.e("musiccp_android_log_java:BLEHelper", "⚠️ BLUETOOTH_CONNECT not granted! Device names will be obfuscated to NZ... format!");
                Log.e("musiccp_android_log_java:BLEHelper", "⚠️ Cannot scan Poputar by DeviceName. Please grant BLUETOOTH_CONNECT permission.");
            }
        }

        deviceMap.clear();
        deviceInfoMap.clear();
        isScanning = true;
        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder()
                .setScanTimeOut(0);

        builder.setDeviceName(false,"poputar");

        BleScanRuleConfig scanRuleConfig = builder.build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        Scan();
    }

    /**
     * Filters by one service UUID instead of a name and skips the permission logging.
     */
    private void startScanMidi() {
        if (isScanning) {
            Log.d("musiccp_android_log_java:BLEHelper", "Scan already in progress, ignoring startScanMidi command.");
            return;
        }

        Log.i("musiccp_android_log_java:startScan", "startScan with MIDI");

        deviceMap.clear();
        deviceInfoMap.clear();
        isScanning = true;

        UUID[] midiServices = new UUID[]{
            UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700")
        };

        BleScanRuleConfig.Builder builder = new BleScanRuleConfig.Builder()
                .setScanTimeOut(0)
                .setServiceUuids(midiServices);

        BleScanRuleConfig scanRuleConfig = builder.build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        Scan();
    }

    /**
     * Starts a scan with the rule set by the caller; all publishing happens in onLeScan.
     */
    private void Scan(){
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Log.d("musiccp_android_log_java:onScanStarted", "onScanStarted: " + success);
                if (!success) {
                    isScanning = false;
                    Log.e("musiccp_android_log_java:onScanStarted", "BLE scan failed to start");
                }
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
                // Sightings with no name are dropped entirely, so unnamed devices are never
                // published.
                if (bleDevice.getName() != null){
                    String macAddress = bleDevice.getMac();
                    String deviceName = bleDevice.getName();
                    long currentTime = System.currentTimeMillis();

                    boolean isConnected = false;
                    if (cubleDevice != null && macAddress.equals(cubleDevice.getMac())) {
                        isConnected = true;
                    }

                    BLEDeviceInfo deviceInfo = new BLEDeviceInfo(deviceName, macAddress, bleDevice.getRssi(), isConnected);

                    if (!deviceMapScan.containsKey(macAddress)) {
                        deviceMapScan.put(macAddress, bleDevice);
                    }

                    if (!deviceInfoMapScan.containsKey(macAddress)) {
                        deviceInfoMapScan.put(macAddress, deviceInfo);
                    }

                    // A MAC is logged at most once per 2000 ms, and a publish is tried only inside
                    // such a log event if 2000 ms have passed since the last one. E.g. A is first
                    // seen at T and published at once, since lastCallbackTime starts at 0. B is
                    // first seen at T+1500, logged but held in staging. A again at T+2100
                    // publishes both.
                    Long lastLogTime = lastLogTimeMap.get(macAddress);

                    if (lastLogTime == null || (currentTime - lastLogTime) >= LOG_DEBOUNCE_INTERVAL_MS) {
                        Log.d("musiccp_android_log_java:onLeScan", "onLeScan: " + deviceName + "    " + macAddress);

                        lastLogTimeMap.put(macAddress, currentTime);

                        if ((currentTime - lastCallbackTime) >= LOG_DEBOUNCE_INTERVAL_MS) {
                            String localClassName = activity.getLocalClassName();
                            // When the activity is MainActivity nothing is published and staging
                            // keeps growing, yet lastCallbackTime still advances.
                            if (!localClassName.equals("MainActivity")) {
                                // Published maps are replaced, not merged, so a device unseen
                                // since the last publish drops out and connect(String) can no
                                // longer reach it.
                                deviceMap.clear();
                                deviceInfoMap.clear();
                                deviceMap.putAll(deviceMapScan);
                                deviceInfoMap.putAll(deviceInfoMapScan);

                                String deviceListJson = buildDeviceListJson();
                                Log.d("musiccp_android_log_java:deviceListJson", deviceListJson);
                                bleInfoCallBack(deviceListJson);

                                // Staging is emptied so the next publish holds only devices seen
                                // again.
                                deviceMapScan.clear();
                                deviceInfoMapScan.clear();
                            }
                            lastCallbackTime = currentTime;
                        }
                    }
                }
            }

            @Override
            public void onScanning(BleDevice result) {

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Resets the flag and the throttle state; the staging and published maps are kept.
                isScanning = false;
                lastLogTimeMap.clear();
                lastCallbackTime = 0;

                Log.d("musiccp_android_log_java:onScanFinished", "BLE scan finished, found " + scanResultList.size() + " devices");
            }
        });
    }

    /**
     * Clears published and staging maps alike.
     */
    public void ClaerScanMap(){
        deviceMap.clear();
        deviceInfoMap.clear();
        deviceMapScan.clear();
        deviceInfoMapScan.clear();
    }

    /**
     * On success it records the device, marks its published info connected, reports true and
     * subscribes to notifications on UUID_RECV.
     */
    private void connect(BleDevice bleDevice){

        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.i("musiccp_android_log_java:connect", "onStartConnect");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.d("musiccp_android_log_java:BLEDeviceHelper", "onConnectFail");
                cubleDevice = null;
                connectCallBack(false);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.w("musiccp_android_log_java:BLEDeviceHelper", "onConnectSuccess" + bleDevice.getName());
                cubleDevice = bleDevice;
                String connectedMac = bleDevice.getMac();
                if (deviceInfoMap.containsKey(connectedMac)) {
                    BLEDeviceInfo deviceInfo = deviceInfoMap.get(connectedMac);
                    deviceInfo.isConnected = true;
                }
                connectCallBack(true);
                BleManager.getInstance().notify(bleDevice,"0000FFA0-0000-1000-8000-00805F9B34FB",UUID_RECV,new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Accepts frames of at least 5 bytes starting with 0x6F; bytes 3 and 4
                        // form a big-endian unsigned 16-bit value, e.g. 0x01 0x2C gives 300.0.
                        if(data != null && data.length >= 5 && data[0] == (byte) 0x6F){
                            float electricity = ((data[3] & 0xFF) << 8| (data[4] & 0xFF));
                            electricityCallBack(electricity);
                        }
                    }
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Log.w("musiccp_android_log_java:BLEDeviceHelper", "onDisConnected:" + bleDevice.getName());
                String disconnectedMac = bleDevice.getMac();
                if (deviceInfoMap.containsKey(disconnectedMac)) {
                    BLEDeviceInfo deviceInfo = deviceInfoMap.get(disconnectedMac);
                    deviceInfo.isConnected = false;
                }
                cubleDevice = null;
                connectCallBack(false);
            }
        });
    }

    /**
     * The only outputs to the native side; state takes BleStateEnum ordinals and bleInfoCallBack a
     * JSON array of devices.
     */
    public static native void stateCallBack(int state);
    public static native void connectCallBack(boolean isConnect);
    public static native void electricityCallBack(float electricity);
    public static native void bleInfoCallBack(String deviceListJson);

    public void scanBlePopulele() {
        startScanPopulele();
    }

    public void scanBlePoputar() {
        startScanPoputar();
    }

    public void scanBleMidi() {
        startScanMidi();
    }

    /**
     * On success the flag stays set until onScanFinished clears it; only an exception from
     * cancelScan clears it here.
     */
    public void stopScan() {
        if (!isScanning) {
            Log.d("musiccp_android_log_java:BLEDeviceHelper", "Scan not active, ignoring stopScan");
            return;
        }

        try {
            if (BleManager.getInstance() != null) {
                Log.d("musiccp_android_log_java:BLEDeviceHelper", "Stopping BLE scan...");
                BleManager.getInstance().cancelScan();
            }
        } catch (Exception e) {
            Log.e("musiccp_android_log_java:BLEDeviceHelper", "Error during cancelScan: " + e.getMessage(), e);
            isScanning = false;
        }
    }

    /**
     * Stops scanning first; a MAC not in the published deviceMap leads to no connect attempt and
     * no callback.
     */
    public void connect(String mac){
        Log.w("musiccp_android_log_java:BLEDeviceHelper", "connect1");
        stopScan();
        if(deviceMap.containsKey(mac)) {
            Log.w("musiccp_android_log_java:BLEDeviceHelper", "connect2");
            connect(deviceMap.get(mac));
        }
    }

    /**
     * Acts only when a device is recorded and the library reports it connected; the result comes
     * through onDisConnected.
     */
    public void disconnect(){
        if(cubleDevice != null){
            if(BleManager.getInstance().isConnected(cubleDevice)){
                BleManager.getInstance().disconnect(cubleDevice);
            }
        }
    }

    /**
     * Writes to UUID_SEND under the FFA0 service on cubleDevice, which is null when nothing is
     * connected; the outcome is only logged.
     */
    public void sendData(byte[] data) {
        Log.i("musiccp_android_log_java:BLE", "SEND");
        BleManager.getInstance().write(cubleDevice, "0000FFA0-0000-1000-8000-00805F9B34FB",UUID_SEND, data,new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.i("musiccp_android_log_java:onWriteSuccess","onWriteSuccess");
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.i("musiccp_android_log_java:onWriteSuccess","onWriteFailure");
            }
        });
    }

    /**
     * Returns the live published map, which the next publish replaces in place.
     */
    public Map<String, BleDevice> getDeviceMap() { return deviceMap; }
    public BleDevice getCubleDevice() { return cubleDevice; }
    /**
     * Changes the target of sendData and the device that onLeScan flags as connected.
     */
    public void setCubleDevice(BleDevice mCubleDevice) { cubleDevice = mCubleDevice; }

    /**
     * Joins device JSON objects in HashMap order, not scan order; an empty map gives [].
     */
    private String buildDeviceListJson() {
        StringBuilder json = new StringBuilder();
        json.append("[");
        
        boolean first = true;
        for (BLEDeviceInfo deviceInfo : deviceInfoMap.values()) {
            if (!first) {
                json.append(",");
            }
            first = false;
            json.append(deviceInfo.toJsonString());
        }
        
        json.append("]");
        return json.toString();
    }
}
