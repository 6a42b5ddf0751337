/*
 * Connects USB and Bluetooth LE MIDI devices and relays their traffic to a Unity layer through
 * MidiDeviceCallback. init registers the system device callback and starts the send thread. USB
 * devices are found by getMidiDevcie after attach broadcasts and opened by connectCurrentDevice,
 * while connectBleDevice opens Bluetooth devices and, in dual-GATT mode, also subscribes through
 * FastBle. Each open device is tracked under its MidiDeviceInfo id across parallel maps, which the
 * disconnect and removal paths close and clear. Incoming bytes flow through transitionData,
 * processData and sendData; outgoing bytes are queued on the send thread, and a ping layer matches
 * probe replies against per-device timeouts.
 */
package com.gt.poputar.helper;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.gt.poputar.PoputarActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A single shared instance holds every map below. Those maps are touched by main-thread callbacks,
 * by the send HandlerThread and by the callbacks through which the MIDI and FastBle libraries
 * deliver data. A device's state is the union of its entries under one integer id.
 */
public class MidiDeviceHelper {

    /**
     * Retry budget per ping chain. The timeout runnable calls pingMidiDevice again with maxRetry -
     * 1 until it reaches 0, so a value of 2 means up to three probes (2 → 1 → 0). With a 2000 ms
     * timeout, a silent device is reported as unreachable after about 6000 ms.
     */
    private static final int MIDI_CONNECTION_PING_RETRIES = 2;
    /**
     * How long each probe attempt waits on mainHandler for a matching reply. After that, the
     * timeout runnable claims the pending id and either retries or reports failure.
     */
    private static final long MIDI_CONNECTION_PING_TIMEOUT_MS = 2000;
    /**
     * Gap the send thread leaves after finishing all chunks of one queued message, before polling
     * the next. It comes on top of the 10 ms sleep taken before each 16-byte chunk.
     */
    private static final int MIDI_SEND_INTERVAL_MS = 20;
    // 双GATT默认开启
    private static final boolean DEFAULT_DUAL_GATT_COMPATIBILITY_MODE = true;

    /**
     * Process codes passed as the second argument of callback.connectCallBack. The open code
     * carries the result of connectCurrentDevice opening a USB device's ports. The add code
     * reports the system listing or removing a USB MIDI device, with the following boolean telling
     * which.
     */
    private int USB_OPEN_DEVICE = 0x12;
    private int USB_ADD_DEVICE = 0x11;

    /**
     * Bluetooth counterparts of the USB codes. The open code carries setupMidiConnection success
     * and open or teardown failures. The add code reports the system listing or removing the
     * device, and FastBle disconnects.
     */
    private int BLE_OPEN_DEVICE = 0x02;
    private int BLE_ADD_DEVICE = 0x01;

    private MidiManager midiManager;
    private MidiManager.DeviceCallback deviceCallback;

    private MidiDeviceCallback callback;
    private BroadcastReceiver mUSBReceiver = null;
    private Activity activity;
    /**
     * Used when a connection attempt fails before any MIDI device id exists, so it always travels
     * with id -1.
     */
    private int BLE_CONNCET = 0x00;
    /**
     * Ports the app writes into, one per open device id. processNextMidiMessage iterates this map
     * on the send thread while main-thread callbacks add and remove entries; the concurrent map
     * lets that iteration continue without ConcurrentModificationException.
     */
    private Map<Integer, MidiInputPort> midiInputPortMap = new ConcurrentHashMap<>();
    /**
     * Ports on which the device's data arrives. Each has one receiver, from bleReceiverMap or
     * usbReceiverMap, connected to it, and teardown disconnects that receiver before calling
     * close().
     */
    private HashMap<Integer, MidiOutputPort> midiOutputPortMap = new HashMap<>();


    /**
     * Matching USB devices that getMidiDevcie found and connectCurrentDevice has yet to open. An
     * id leaves this map only when onDeviceRemoved sees that USB device go.
     */
    private final Map<Integer, MidiDeviceInfo> usbDeviceInfoMap = new HashMap<>();
    /**
     * Open MidiDevice per id. connectCurrentDevice skips ids already present, and the teardown
     * paths close the device after its ports.
     */
    private final Map<Integer, MidiDevice> midiDeviceMap = new HashMap<>();
    /**
     * FastBle device per MIDI device id, stored only by setupMidiConnection. Its presence marks an
     * id as Bluetooth: sendData then uses its MAC instead of the USB string, and
     * processNextMidiMessage checks connection state through it.
     */
    private final Map<Integer, BleDevice> bleDeviceMap = new ConcurrentHashMap<>();
    /**
     * GATT handle from FastBle, stored only when dual-GATT mode passed a non-null gatt. Teardown
     * disconnects and closes it.
     */
    private final Map<Integer, BluetoothGatt> bleGattMap = new HashMap<>();
    /**
     * Receivers connected to output ports. They are kept so that the exact instance can be passed
     * to MidiOutputPort.disconnect before the port is closed.
     */
    private final Map<Integer, MidiReceiver> bleReceiverMap = new HashMap<>();
    private final Map<Integer, MidiReceiver> usbReceiverMap = new HashMap<>();

    /**
     * SharedPreferences file and key that hold the dual-GATT switch. isDualGattCompatibilityMode
     * reads them on every Bluetooth open, so a change takes effect from the next connection.
     */
    private static final String MIDI_PREFS = "popumusic_midi";
    private static final String PREF_DUAL_GATT_COMPATIBILITY = "dual_gatt_compatibility_v2";

    /**
     * Lazily created shared instance returned by both getInstance overloads.
     */
    private static MidiDeviceHelper midiDeviceHelper;

    /**
     * Prefix for the identifier built by buildUsbMac. USB MIDI devices have no MAC address to
     * report in the mac slot of the callbacks.
     */
    private static final String MAC_NULL_USB = "Android USB MAC Null";

    /**
     * 从 USB 设备 name 提取产品名。
     */
    private static String extractUsbProductName(String name) {
        // Lowercases the name and tests known product substrings in order, returning a canonical
        // product string for the first test that succeeds. Otherwise it returns the lowercased
        // name, and a null name gives an empty string.
        if (name == null) return "";
        String n = name.toLowerCase();
        if (n.contains("partykeys")) return "partykeys";
        if (n.contains("")) return "partystudio(sam5704)";
        if (n.contains("partystudio")) return "partystudio";
        if (n.contains("popupiano")) return "popupiano";
        return n;
    }

    /**
     * 安全获取端口号 (需遍历 PortInfo)
     */
    private static int getPortId(MidiDeviceInfo info, int targetType) {
        // Scans the port list and returns the port number of the first port whose type matches, or
        // -1 when info is null or has no port of that type. For example, a device with a single
        // output port numbered 0 yields 0 for TYPE_OUTPUT and -1 for TYPE_INPUT.
        if (info == null) return -1;
        for (MidiDeviceInfo.PortInfo p : info.getPorts()) {
            if (p.getType() == targetType) {
                return p.getPortNumber();
            }
        }
        return -1;
    }

    /**
     * USB 设备没有 MAC，用设备ID、端口号和产品名拼出标识
     */
    private static String buildUsbMac(int deviceId, int inputPortId, int outputPortId, String productName) {
        // Joins the prefix, ids and name with single spaces: device 7 with input port 0, output
        // port 0 and name partykeys gives "Android USB MAC Null 7 0 0 partykeys". The added-device
        // event passes -1 for both ports, so its string differs from the one sent when the same
        // device is opened.
        return MAC_NULL_USB + " " + deviceId + " " + inputPortId + " " + outputPortId + " " + productName;
    }

    /**
     * Handler on MidiSendThread; queue offers and polls, queued sends and ping sends are all
     * posted here, so outgoing bytes are written in order by one thread. It stays null until init
     * succeeds and becomes null again after destroy, and while it is null sendMsgToDevice and
     * sendPingToDevice drop their data.
     */
    private Handler midiSendHandler;
    private HandlerThread midiSendThread;

    /**
     * Main-looper handler created in init. Ping timeouts and results run on it, and pingMidiDevice
     * reports failure at once while it is null.
     */
    private Handler mainHandler;

    /**
     * The no-argument form takes its activity from PoputarActivity.sContext, so that static field
     * must already be set when the first getInstance() call happens.
     */
    private MidiDeviceHelper(){
        activity = PoputarActivity.sContext;
    }

    private MidiDeviceHelper(Activity act){
        activity = act;
    }

    /**
     * Whichever getInstance overload runs first fixes the activity. Later calls of either overload
     * return the same object and ignore any activity passed in.
     */
    public static MidiDeviceHelper getInstance(){
        if (midiDeviceHelper == null){
            midiDeviceHelper = new MidiDeviceHelper();
        }

        return midiDeviceHelper;
    }

    public static MidiDeviceHelper getInstance(Activity act){
        if (midiDeviceHelper == null){
            midiDeviceHelper = new MidiDeviceHelper(act);
        }

        return midiDeviceHelper;
    }

    /**
     * Receives one result per ping chain on the main looper: true when a matching reply arrives,
     * false when the port is missing or every retry times out. cancelPendingPing drops the
     * callback, so a cancelled chain reports nothing at all.
     */
    public interface MidiPingCallback {
        void onPingResult(int deviceId, boolean success);
    }

    /**
     * Must run before any connect, send or ping call, because it fills midiManager,
     * deviceCallback, the send thread and mainHandler. Without FEATURE_MIDI or the MIDI service it
     * returns with all of these still null, and later calls then fail through their null checks.
     */
    public void init() {
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");

        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "检查设备是否支持 MIDI 功能...");

        // 首先检查设备是否支持 MIDI 功能
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "❌ 设备不支持 MIDI 功能 (PackageManager.FEATURE_MIDI)");
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
            return;
        }

        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✅ 设备支持 MIDI 功能");
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "正在获取 MIDI 系统服务...");

        // 获取 MidiManager
        midiManager = (MidiManager) activity.getSystemService(Context.MIDI_SERVICE);

        if (midiManager != null) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✅ MidiManager 初始化成功");

            // Both callback methods run on the main-looper handler passed at registration. That is
            // the same thread on which connectCurrentDevice and the Bluetooth setup change the
            // maps.
            deviceCallback = new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo device) {
                    int deviceId = device.getId();
                    int deviceType = device.getType(); // 1=USB, 3=BLE

                    // A USB device is only announced here, with -1 for both ports. Opening it is
                    // left to the attach broadcast and checkExistingUsbDevices, which go through
                    // getMidiDevcie and connectCurrentDevice.
                    if (deviceType == MidiDeviceInfo.TYPE_USB) { // USB 设备
                        if (callback != null) {
                            String usbName = "";
                            if (device.getProperties() != null) {
                                usbName = device.getProperties().getString("name", "");
                            }
                            String productName = extractUsbProductName(usbName);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "connectCallBack onDeviceAdded(USB): id=" + deviceId + ", rawName=" + usbName + ", productName=" + productName);
                            callback.connectCallBack(deviceId, USB_ADD_DEVICE, true,
                                    buildUsbMac(deviceId, -1, -1, productName),
                                    productName, -1, -1);
                        }
                    } else if (device.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) { // BLE 设备
                        if (callback != null) {
                            String mac = "";
                            // From API 33 the typed getParcelable is used; older releases use the
                            // untyped form. Both read the BluetoothDevice stored under
                            // PROPERTY_BLUETOOTH_DEVICE to get the MAC, and mac stays empty when
                            // no device is present.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                BluetoothDevice btDevice = device.getProperties().getParcelable(
                                        MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, BluetoothDevice.class);
                                if (btDevice != null) mac = btDevice.getAddress();
                            } else {
                                BluetoothDevice btDevice = device
                                        .getProperties()
                                        .getParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
                                if (btDevice != null) mac = btDevice.getAddress();
                            }
                            String name = "";
                            if (device.getProperties() != null) {
                                name = device.getProperties().getString("name", "");
                            }
                            name = name.toLowerCase();
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", deviceId + " mac=" + mac + "" + name);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "connectCallBack onDeviceAdded(BLE): id=" + deviceId + ", mac=" + mac + ", name=" + name);
                            // Announces the Bluetooth device with -1 ports. The real port ids are
                            // reported later by setupMidiConnection under the open code.
                            callback.connectCallBack(deviceId, BLE_ADD_DEVICE, true, mac, name, -1, -1);
                        }
                    }
                }

                // Handles both device kinds. It reports the removal to Unity and drops state
                // specific to the kind. For either kind it then closes the input port, detaches
                // receivers, closes the output port and device, and clears leftover bytes. The
                // Bluetooth branch returns early when no map holds the id, so a device the system
                // lists and drops while a connection is still being built produces no event.
                @Override
                public void onDeviceRemoved(final MidiDeviceInfo device) {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "!!! onDeviceRemoved 方法被调用 !!!");

                    int deviceId = device.getId();
                    int type = device.getType(); // 1=USB, 3=BLE

                    Bundle properties = device.getProperties();
                    // The name is normalised the same way as on add, so Unity can match the two
                    // events: USB names go through extractUsbProductName, others are lowercased,
                    // and missing names become unknown.
                    String name = (properties != null ? properties.getString("name") : "unknown");
                    if (name == null) name = "unknown";

                    // USB 设备名称提取产品名
                    if (type == MidiDeviceInfo.TYPE_USB) {
                        name = extractUsbProductName(name);
                    } else {
                        name = name.toLowerCase();
                    }

                    int inputPortCount = device.getInputPortCount();
                    int outputPortCount = device.getOutputPortCount();

                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "========== onDeviceRemoved 开始 ==========");
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId + ""+type + ""+name);
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+ inputPortCount +""+outputPortCount);
                    // Logs the stack trace of a fresh Throwable to show who invoked this method.
                    // That includes the delayed manual call that onDisConnected makes on Android
                    // 13.
                    mLog("", "musiccp_android_log_java:" +
                            "MidiDeviceHelper", "" + Log.getStackTraceString(new Throwable()));
                    if (device.getType() == MidiDeviceInfo.TYPE_USB) {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
                        if (callback != null) {
                            int inputPortId = getPortId(device, MidiDeviceInfo.PortInfo.TYPE_INPUT);
                            int outputPortId = getPortId(device, MidiDeviceInfo.PortInfo.TYPE_OUTPUT);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "通知Unity: USB_ADD_DEVICE = false");
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "connectCallBack onDeviceRemoved(USB): id=" + deviceId + ", name=" + name + ", inputPortId=" + inputPortId + ", outputPortId=" + outputPortId);
                            callback.connectCallBack(deviceId, USB_ADD_DEVICE, false,
                                    buildUsbMac(deviceId, inputPortId, outputPortId, name),
                                    name, inputPortId, outputPortId);
                        }

                        // Forgetting the info stops connectCurrentDevice from trying to open a
                        // device the system no longer lists.
                        if (usbDeviceInfoMap.containsKey(deviceId)) {
                            usbDeviceInfoMap.remove(deviceId);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "已从 usbDeviceInfoMap 移除设备: " + deviceId);
                        }
                    } else { // BLE 设备

                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");

                        // The id counts as managed if any one of these maps holds it; only then is
                        // the removal reported and cleaned up.
                        boolean inMgr = bleDeviceMap.containsKey(deviceId) || midiDeviceMap.containsKey(deviceId)
                                || midiInputPortMap.containsKey(deviceId) || midiOutputPortMap.containsKey(deviceId);
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId + ""+ name + " 是否在管理中=" + inMgr);
                        if (!inMgr) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[BLE连接] 设备不在管理Map中，忽略此移除事件，不通知Unity（连接中的临时状态）");
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "========== onDeviceRemoved 完成 (已忽略, 设备ID: " + deviceId + ") ==========");
                            return;
                        }

                        // Prefers the MAC stored at connection time. The system properties are
                        // read only when bleDeviceMap lacks the id, for example when only ports
                        // remain.
                        String mac = bleDeviceMap.containsKey(deviceId) ? bleDeviceMap.get(deviceId).getMac() : "";

                        if (!bleDeviceMap.containsKey(deviceId)) {
                            // 获取 MAC 地址
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                BluetoothDevice btDevice = device.getProperties().getParcelable(
                                        MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, BluetoothDevice.class);
                                if (btDevice != null) mac = btDevice.getAddress();
                            } else {
                                BluetoothDevice btDevice = device
                                        .getProperties()
                                        .getParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
                                if (btDevice != null) mac = btDevice.getAddress();

                            }

                        }

                        // 通知Unity层处理状态变化
                        if (callback != null) {
                            int inputPortId = getPortId(device, MidiDeviceInfo.PortInfo.TYPE_INPUT);
                            int outputPortId = getPortId(device, MidiDeviceInfo.PortInfo.TYPE_OUTPUT);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "通知Unity: BLE_ADD_DEVICE = false (0x1, false)");
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "connectCallBack onDeviceRemoved(BLE): id=" + deviceId + ", mac=" + mac + ", name=" + name + ", inputPortId=" + inputPortId + ", outputPortId=" + outputPortId);
                            callback.connectCallBack(deviceId, BLE_ADD_DEVICE, false, mac, name, inputPortId, outputPortId);
                        }

                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== 开始资源清理流程 =====");

                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  bleDeviceMap.containsKey(" + deviceId + "): " + bleDeviceMap.containsKey(deviceId));
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  bleGattMap.containsKey(" + deviceId + "): " + bleGattMap.containsKey(deviceId));
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  midiInputPortMap.containsKey(" + deviceId + "): " + midiInputPortMap.containsKey(deviceId));
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  midiOutputPortMap.containsKey(" + deviceId + "): " + midiOutputPortMap.containsKey(deviceId));
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  midiDeviceMap.containsKey(" + deviceId + "): " + midiDeviceMap.containsKey(deviceId));

                        // 清理 BLE 相关资源
                        if (bleDeviceMap.containsKey(deviceId)) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "开始清理 BleDevice, ID: " + deviceId);
                            // FastBle disconnect is issued only while FastBle still reports the
                            // link as up, and the map entry is dropped either way.
                            BleDevice bleDevice = bleDeviceMap.get(deviceId);

                            // 只有在 BLE 设备仍然连接时才调用 disconnect，避免重复断开
                            if (BleManager.getInstance().isConnected(bleDevice)) {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "设备仍连接，执行 BLE 断开: " + deviceId);
                                try {
                                    BleManager.getInstance().disconnect(bleDevice);
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId);
                                } catch (Exception e) {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                                }
                            } else {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "设备已断开，跳过 BLE disconnect 调用: " + deviceId);
                            }

                            bleDeviceMap.remove(deviceId);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId);
                        } else {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "bleDeviceMap 中未找到设备: " + deviceId);
                        }

                        if (bleGattMap.containsKey(deviceId)) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "开始清理 BluetoothGatt, ID: " + deviceId);
                            // The permission result below is only logged; disconnect and close on
                            // the GATT run whether or not BLUETOOTH_CONNECT is granted.
                            BluetoothGatt gatt = bleGattMap.get(deviceId);

                            // 权限检查
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
                            }

                            gatt.disconnect();
                            gatt.close();
                            bleGattMap.remove(deviceId);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ BluetoothGatt 已关闭并移除: " + deviceId);
                        } else {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "bleGattMap 中未找到设备: " + deviceId);
                        }

                    }

                    // 关闭 MIDI 通道
                    if (midiInputPortMap.containsKey(deviceId)) {
                        // Both branches reach this point, so USB ports are closed here too. Each
                        // map entry is removed right after its close call inside the same try, so
                        // an entry whose close throws stays in the map.
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "开始关闭 MidiInputPort, ID: " + deviceId);
                        try {
                            midiInputPortMap.get(deviceId).close();
                            midiInputPortMap.remove(deviceId);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ MidiInputPort closed: " + deviceId);
                        } catch (IOException e) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                        }
                    } else {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "midiInputPortMap 中未找到端口: " + deviceId);
                    }

                    if (midiOutputPortMap.containsKey(deviceId)) {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "开始处理 MidiOutputPort, ID: " + deviceId);
                        // Receivers are detached before the port is closed. Normally only one of
                        // the two receiver maps holds the id, so the other check just logs.
                        MidiOutputPort outputPort = midiOutputPortMap.get(deviceId);

                        // 先断开并移除 BLE receiver
                        if (bleReceiverMap.containsKey(deviceId)) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "断开 bleReceiver, ID: " + deviceId);
                            try {
                                outputPort.disconnect(bleReceiverMap.get(deviceId));
                                bleReceiverMap.remove(deviceId);
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ bleReceiver disconnect: " + deviceId);
                            } catch (Exception e) {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                            }
                        } else {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "bleReceiverMap 中未找到: " + deviceId);
                        }

                        // 先断开并移除 USB receiver
                        if (usbReceiverMap.containsKey(deviceId)) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "断开 usbReceiver, ID: " + deviceId);
                            try {
                                outputPort.disconnect(usbReceiverMap.get(deviceId));
                                usbReceiverMap.remove(deviceId);
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ usbReceiver disconnect: " + deviceId);
                            } catch (Exception e) {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                            }
                        } else {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "usbReceiverMap 中未找到: " + deviceId);
                        }

                        try {
                            outputPort.close();
                            midiOutputPortMap.remove(deviceId);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ MidiOutputPort closed: " + deviceId);
                        } catch (Exception e) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                        }
                    } else {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "midiOutputPortMap 中未找到端口: " + deviceId);
                    }

                    if (midiDeviceMap.containsKey(deviceId)) {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "开始关闭 MidiDevice, ID: " + deviceId);
                        MidiDevice midiDevice = midiDeviceMap.get(deviceId);
                        try {
                            midiDevice.close();
                            midiDeviceMap.remove(deviceId);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ MidiDevice closed: " + deviceId);
                        } catch (Exception e) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                        }
                    } else {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "midiDeviceMap 中未找到设备: " + deviceId);
                    }

                    // Dropping the leftover bytes keeps a half message of this device from being
                    // prepended to later data under the same id.
                    remainDataMap.remove(deviceId);
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "========== onDeviceRemoved 完成 (设备ID: " + deviceId + ") ==========");
                }

            };

            // 注册 MidiDeviceCallback
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
            // Device-added and device-removed callbacks are delivered on the main looper.
            midiManager.registerDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✅ MidiDeviceHelper 初始化完成");
            
            
            // Dedicated thread for outgoing MIDI, so the 10 ms sleeps between chunks in
            // processNextMidiMessage never block the main thread.
            midiSendThread = new HandlerThread("MidiSendThread");
            midiSendThread.start();
            midiSendHandler = new Handler(midiSendThread.getLooper());
            mainHandler = new Handler(Looper.getMainLooper());
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✅ MIDI发送队列线程已启动");
        } else {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
        }

    }

    /**
     * Registers the attach/detach receiver once. mUSBReceiver stays non-null until destroy, so
     * repeated calls do nothing and only a call after destroy registers again. Right after
     * registering, it scans the devices already plugged in.
     */
    public void registerReceiver() {
        
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "mUSBReceiver状态:"+(mUSBReceiver==null));

        if (mUSBReceiver == null) {
            mUSBReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    UsbDevice usbDevice;

                    // API 33 and later use the typed extra; older releases use the legacy untyped
                    // getter for the same UsbDevice.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        usbDevice = intent
                                .getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
                    } else {
                        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    }
                    
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+intent.getAction());

                    // 没有产品名的 USB 设备不处理
                    if (usbDevice == null || usbDevice.getProductName() == null) {
                        return;
                    }

                    String productName = usbDevice.getProductName().toLowerCase();
                    
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+productName);

                    switch (intent.getAction()) {
                        case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                            // On a matching attach, the lookup waits 2000 ms and, if
                            // usbDeviceInfoMap is still empty, tries once more 1000 ms later, so
                            // the last attempt comes about 3000 ms after the broadcast.
                            // getMidiDevcie is called inside the log message, and that call is
                            // what fills usbDeviceInfoMap, so the log line cannot be removed
                            // without keeping the call.
                            if (productName.contains("popupiano") || productName.contains("partystudio")
                            || productName.contains("partykeys") || productName.contains("")) {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
                                
                                // 延迟2秒后尝试获取MIDI设备
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "第一次尝试 - getMidiDevcie() 返回: " + getMidiDevcie());
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "usbDeviceInfoMap.size(): " + usbDeviceInfoMap.size());
                                    if (!usbDeviceInfoMap.isEmpty()) {
                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
                                        connectCurrentDevice();
                                    } else {
                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "未找到USB MIDI设备，1秒后重试");
                                        // 重试一次
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + getMidiDevcie());
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "usbDeviceInfoMap.size(): " + usbDeviceInfoMap.size());
                                            if (!usbDeviceInfoMap.isEmpty()) {
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "重试成功，找到USB MIDI设备");
                                                connectCurrentDevice();
                                            } else {
                                                // 两次都未找到设备
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
                                            }
                                        }, 1000);
                                    }
                                }, 2000);
                            }
                            break;
                        // Detach only logs; ports and maps are cleaned up by the MidiManager
                        // onDeviceRemoved callback.
                        case UsbManager.ACTION_USB_DEVICE_DETACHED:
                            if (productName.contains("popupiano") || productName.contains("partystudio")
                            || productName.contains("partykeys") || productName.contains("")) {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
                            }
                            break;
                    }
                }
            };
            
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Registered on the activity and unregistered in destroy.
            activity.registerReceiver(mUSBReceiver, filter);

            // 在注册广播接收器后，立即检查现有USB设备
            checkExistingUsbDevices(activity);
        }
    }
    
    /**
     * 检查现有USB设备
     * @param context Context
     */
    
    public void checkExistingUsbDevices(Context context) {
        // Runs the same delayed two-step lookup as the attach path, for devices connected before
        // the receiver existed. The break after scheduling means several matching devices still
        // lead to a single scheduled lookup; getMidiDevcie and connectCurrentDevice walk every
        // listed device anyway.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        
        if (!deviceList.isEmpty()) {
            for (UsbDevice d : deviceList.values()) {
                if (d.getProductName() != null) {
                    String productName = d.getProductName().toLowerCase();
                    if (productName.contains("popupiano") || productName.contains("partystudio")
                            || productName.contains("partykeys") || productName.contains("")) {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "应用启动时发现USB设备已连接，延迟2秒后连接");
                        
                        // 延迟2秒后尝试获取MIDI设备
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "启动检测 - 第一次尝试 - getMidiDevcie() 返回: " + getMidiDevcie());
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "usbDeviceInfoMap.size(): " + usbDeviceInfoMap.size());
                            if (!usbDeviceInfoMap.isEmpty()) {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "应用启动时成功找到USB MIDI设备");
                                connectCurrentDevice();
                            } else {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "启动检测 - 未找到USB MIDI设备，1秒后重试");
                                // 重试一次
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + getMidiDevcie());
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "usbDeviceInfoMap.size(): " + usbDeviceInfoMap.size());
                                    if (!usbDeviceInfoMap.isEmpty()) {
                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "启动检测 - 重试成功，找到USB MIDI设备");
                                        connectCurrentDevice();
                                    } else {
                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "启动检测 - 重试失败，仍未找到USB MIDI设备");
                                    }
                                }, 1000);
                            }
                        }, 2000);
                        break;
                    }
                }
            }
        }
    }

    /**
     * True only on API level 33 exactly, not on later releases. onDisConnected uses the same exact
     * test for its manual onDeviceRemoved call.
     */
    public boolean isAndroid13() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Reports MIDI support to the callback and, when supported, registers the USB receiver, which
     * also starts the scan of already attached devices. The callback must be set beforehand, or
     * the report is skipped.
     */
    public void hasMidiService() {
        boolean hasMidi = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI);
        if (hasMidi) { // 说明系统支持 MIDI 服务
            if (callback != null){
                callback.hasMidiService(true);
            }
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
            registerReceiver();
        } else { // 系统不支持 MIDI 服务
            if (callback != null){
                callback.hasMidiService(false);
            }
        }
    }


    public void setCallback(MidiDeviceCallback callback) {
        this.callback = callback;
    }

    /**
     * Stored with apply(), which writes asynchronously. onBluetoothDeviceOpen reads the value for
     * the next connection, and connections already open keep their current mode.
     */
    public void setDualGattCompatibilityMode(boolean enabled) {
        activity
                .getSharedPreferences(MIDI_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_DUAL_GATT_COMPATIBILITY, enabled)
                .apply();
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[BLE连接模式] dualGattCompatibility=" + enabled + "，下次连接生效");
    }

    /**
     * Returns the stored switch, or the default constant when nothing has been stored yet.
     */
    public boolean isDualGattCompatibilityMode() {
        return activity
                .getSharedPreferences(MIDI_PREFS, Context.MODE_PRIVATE)
                .getBoolean(PREF_DUAL_GATT_COMPATIBILITY, DEFAULT_DUAL_GATT_COMPATIBILITY_MODE);
    }

    /**
     * Starts a Bluetooth MIDI connection for an address found by the BLEHelper scan. putIfAbsent
     * keeps the first start time if the same address is requested again, so elapsedMs in the stage
     * logs counts from the first request. A missing midiManager or an unknown address is reported
     * at once as BLE_CONNCET false with id -1. Otherwise the result arrives later through
     * onBluetoothDeviceOpen.
     */
    public void connectBleDevice(final String deviceAddress) {
        bleConnectionStartedAtMs.putIfAbsent(deviceAddress, SystemClock.elapsedRealtime());
        logBleConnectionStage(deviceAddress, "CONNECT_REQUEST");
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceAddress);
        if (midiManager == null) {
            logBleConnectionStage(deviceAddress, "MIDI_MANAGER_MISSING");
            bleConnectionStartedAtMs.remove(deviceAddress);
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "MidiManager is null. Please call init() first.");
            if (callback != null) {
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "connectCallBack connectBleDevice(midiManager is null): id=-1, mac=");
                callback.connectCallBack(-1, BLE_CONNCET, false, "null", "", -1, -1);
            }
            return;
        }

        // Scanning stops before the device is opened.
        BLEHelper.getBLEHelper(activity).stopScan();

        final Map<String, BleDevice> deviceMap = BLEHelper.getBLEHelper(activity).getDeviceMap();
        
        if (deviceMap.get(deviceAddress) != null) {
            BLEHelper.getBLEHelper().setCubleDevice(deviceMap.get(deviceAddress));
            final BluetoothDevice fBluetoothDevice = deviceMap.get(deviceAddress).getDevice();

            // openBluetoothDevice is asynchronous. Its listener runs on the main looper, and a
            // null device there means the system could not open the device.
            midiManager.openBluetoothDevice(fBluetoothDevice, new MidiManager.OnDeviceOpenedListener() {
                @Override
                public void onDeviceOpened(MidiDevice midiDevice) {
                    onBluetoothDeviceOpen(fBluetoothDevice, midiDevice, deviceMap.get(deviceAddress));
                }
            }, new Handler(Looper.getMainLooper()));
        } else {
            logBleConnectionStage(deviceAddress, "SCAN_DEVICE_MISSING");
            bleConnectionStartedAtMs.remove(deviceAddress);
            if (callback != null) {
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "connectCallBack connectBleDevice(device not in map): id=-1, mac=" + deviceAddress);
                callback.connectCallBack(-1, BLE_CONNCET, false, deviceAddress, "", -1, -1);
            }
        }
    }

    /**
     * Receives the result of openBluetoothDevice, re-posts it to the UI thread and chooses the
     * data path. In single-GATT mode the system MIDI service alone carries data. In dual-GATT mode
     * a second FastBle connection subscribes to the MIDI characteristic. If that subscription
     * succeeds, data is decoded from notifications and the system receiver only logs; if it fails
     * after its retries, the system receiver forwards the data instead.
     */
    private void onBluetoothDeviceOpen(BluetoothDevice bluetoothDevice,
                                       MidiDevice midiDevice,
                                       final BleDevice cubleDevice
    ){
        // 切到主线程执行
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String bleAddress = bluetoothDevice != null ? bluetoothDevice.getAddress() : "";
                if (midiDevice != null && midiDevice.getInfo() != null) { // success

                    logBleConnectionStage(bleAddress, "SYSTEM_MIDI_OPENED");
                    // The preference is read again on each connection, not cached.
                    if (!isDualGattCompatibilityMode()) {
                        logBleConnectionStage(bleAddress, "SINGLE_GATT_SELECTED");
                        setupMidiConnection(midiDevice, cubleDevice, null, false);
                        return;
                    }

                    logBleConnectionStage(bleAddress, "DUAL_GATT_SELECTED");
                    // FastBle opens its own connection, in addition to the system MIDI connection
                    // that is already open.
                    BleManager.getInstance().connect(cubleDevice, new BleGattCallback() {

                        @Override
                        public void onStartConnect() {
                            logBleConnectionStage(cubleDevice.getMac(), "FASTBLE_CONNECT_START");
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper connect", "onStartConnect");
                        }

                        @Override
                        public void onConnectFail(BleDevice bleDevice, BleException exception) {
                            // Closes the MIDI device that was already opened, reports the failure
                            // with its id under the open code, then drops the start time.
                            final String connectFailMac = bleDevice.getMac();
                            logBleConnectionStage(connectFailMac, "FASTBLE_CONNECT_FAILED error=" + exception);
                            try {
                                midiDevice.close();
                            } catch (IOException ioException) {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper connect", "", ioException);
                            }
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper connect", "onConnectFail: " + exception);
                            if (callback != null) {
                                callback.connectCallBack(midiDevice.getInfo().getId(), BLE_OPEN_DEVICE,
                                        false, connectFailMac, bleDevice.getName() != null ? bleDevice.getName().toLowerCase() : "", -1, -1);
                            }
                            bleConnectionStartedAtMs.remove(connectFailMac);
                        }

                        @Override
                        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        	logBleConnectionStage(bleDevice.getMac(), "FASTBLE_CONNECTED status=" + status);
                        	mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + bleDevice.getName() + " mac=" + bleDevice.getMac());
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper connect", "onConnectSuccess"+bleDevice.getName());

                            final String devNameLower = bleDevice.getName() != null ? bleDevice.getName().toLowerCase() : "";
                            final String connectMac = bleDevice.getMac();

                            // 蓝牙连接成功后延迟注册notify，失败时最多重试2次
                            final int[] notifyRetryCount = {0};
                            // Single-element arrays let the anonymous classes change the retry
                            // count and let the runnable re-post itself through the holder.
                            final Runnable[] notifyRunnableHolder = new Runnable[1];
                            notifyRunnableHolder[0] = new Runnable() {
                                @Override
                                public void run() {
                                    // The task removes its own entry from the MAC-keyed pending
                                    // map when it runs, and a retry puts it back before
                                    // re-posting. onDisConnected and cleanup can therefore cancel
                                    // only tasks that are still waiting.
                                    pendingNotifyRunnableMap.remove(connectMac);
                                BleManager.getInstance().notify(
                                    bleDevice,
                                    BLE_MIDI_SERVICE_UUID,
                                    BLE_MIDI_CHAR_UUID,
                                    new BleNotifyCallback() {

                                            @Override
                                            public void onNotifySuccess() {
                                                logBleConnectionStage(connectMac, "NOTIFY_READY");
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+devNameLower);

                                            	// Requests an MTU of 256 once notifications are on.
                                            	// Success and failure both go on to
                                            	// setupMidiConnection with the duplicate filter on,
                                            	// because the notification path already delivers
                                            	// data.
                                            	BleManager.getInstance().setMtu(bleDevice, 256, new BleMtuChangedCallback() {
                                                @Override
                                                public void onSetMTUFailure(BleException exception) {
                                                    logBleConnectionStage(connectMac, "MTU_FAILED error=" + exception);
                                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+exception+"");
                                                    setupMidiConnection(midiDevice, bleDevice, gatt, true);
                                                }

                                                @Override
                                                public void onMtuChanged(int mtu) {
                                                    logBleConnectionStage(connectMac, "" + mtu);
                                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper",
                                                            ""+mtu+"，建立MIDI通道 设备="+devNameLower);
                                                    setupMidiConnection(midiDevice, bleDevice, gatt, true);
                                                }
                                            });
                                        }

                                            @Override
                                            public void onNotifyFailure(BleException exception) {
                                                logBleConnectionStage(connectMac, "NOTIFY_FAILED retry=" + notifyRetryCount[0] + " error=" + exception);
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+exception+""+devNameLower+""+notifyRetryCount[0]);

                                                // After the first attempt at 500 ms, up to two
                                                // retries follow 300 ms apart. The count goes 0 → 1
                                                // → 2, and the third failure falls through to the
                                                // fallback below, which turns the filter off so the
                                                // system receiver forwards data.
                                                if (notifyRetryCount[0] < 2) {
                                                    notifyRetryCount[0]++;
                                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+devNameLower+""+notifyRetryCount[0]+"");
                                                    pendingNotifyRunnableMap.put(connectMac, notifyRunnableHolder[0]);
                                                    bleSetupHandler.postDelayed(notifyRunnableHolder[0], 300);
                                                    return;
                                                }

                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+devNameLower);
                                                // The fallback still requests the MTU, and both
                                                // outcomes set up ports with the duplicate filter
                                                // off.
                                                BleManager.getInstance().setMtu(bleDevice, 256, new BleMtuChangedCallback() {
                                                    @Override
                                                    public void onSetMTUFailure(BleException e) {
                                                        logBleConnectionStage(connectMac, "MTU_FALLBACK_FAILED error=" + e);
                                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+e);
                                                        setupMidiConnection(midiDevice, bleDevice, gatt, false);
                                                    }

                                                    @Override
                                                    public void onMtuChanged(int mtu) {
                                                        logBleConnectionStage(connectMac, "MTU_FALLBACK_READY mtu=" + mtu);
                                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+mtu+"(fallback) 设备=" + devNameLower);
                                                        setupMidiConnection(midiDevice, bleDevice, gatt, false);
                                                    }
                                                });
                                            }

                                            // Turns a BLE-MIDI notification into plain MIDI. The
                                            // first two bytes (packet header and first timestamp)
                                            // are skipped, and after each complete message a
                                            // following byte with the high bit set is dropped as a
                                            // timestamp. Example: 80 80 90 3C 64 81 80 3C 00 gives
                                            // 90 with data bytes 3C 64, then 81 skipped, then 80
                                            // 3C 00, so the output is 90 3C 64 80 3C 00. Packets
                                            // of two bytes or fewer are dropped.
                                            @Override
                                            public void onCharacteristicChanged(byte[] data) {
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", ""+ (data==null?"null":bytesToHexString(data)) + " len=" + (data==null?0:data.length) + ""+devNameLower);
                                            if (data == null || data.length <= 2) {
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg","[FastBle STEP0] 过滤: data为null或长度<=2，丢弃");
                                                return;
                                            }

                                            ByteArrayOutputStream decoded = new ByteArrayOutputStream(data.length);
                                            // Decoder state: expectedDataBytes counts the data
                                            // bytes still due for the current channel message,
                                            // inSysEx is true between F0 and F7, and
                                            // lastWasTimestampLow marks that the next high-bit
                                            // byte is a timestamp.
                                            int expectedDataBytes = 0;
                                            boolean inSysEx = false;
                                            boolean lastWasTimestampLow = false;

                                            for (int j = 2; j < data.length; j++) {
                                                byte b = data[j];

                                                if (lastWasTimestampLow && (b & 0x80) != 0) {
                                                    lastWasTimestampLow = false;
                                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg","[FastBle STEP1] j=" + j + " 跳过事件间时间戳: " + String.format("", b & 0xFF));
                                                    continue;
                                                }
                                                lastWasTimestampLow = false;

                                                if (!inSysEx) {
                                                    if ((b & 0x80) != 0) {
                                                        decoded.write(b);
                                                        if (b == (byte) 0xF0) {
                                                            inSysEx = true;
                                                            expectedDataBytes = 0;
                                                        } else {
                                                            // Length table by status: note off, note on, poly
                                                            // pressure, control change and pitch bend take two
                                                            // data bytes; program change and channel pressure
                                                            // take one. Any other status except F0 completes at
                                                            // once, so a timestamp may follow it.
                                                            int midiCmd = b & 0xF0;
                                                            if (midiCmd == 0x80 || midiCmd == 0x90 || midiCmd == 0xA0 ||
                                                                midiCmd == 0xB0 || midiCmd == 0xE0) {
                                                                expectedDataBytes = 2;
                                                            } else if (midiCmd == 0xC0 || midiCmd == 0xD0) {
                                                                expectedDataBytes = 1;
                                                            } else {
                                                                expectedDataBytes = 0;
                                                                lastWasTimestampLow = true;
                                                            }
                                                        }
                                                    } else {
                                                        decoded.write(b);
                                                        if (expectedDataBytes > 0) {
                                                            expectedDataBytes--;
                                                            if (expectedDataBytes == 0) {
                                                                lastWasTimestampLow = true;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Inside SysEx, only F7 ends the message. Other
                                                    // high-bit bytes are timestamps and are dropped,
                                                    // while data bytes are copied: F0 7E 01 followed by
                                                    // 8A F7 keeps F0 7E 01 F7.
                                                    if ((b & 0x80) != 0) {
                                                        if (b == (byte) 0xF7) {
                                                            inSysEx = false;
                                                            decoded.write(b);
                                                            lastWasTimestampLow = true;
                                                        } else {
                                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg","[FastBle STEP1] j=" + j + "" + String.format("", b & 0xFF));
                                                        }
                                                    } else {
                                                        decoded.write(b);
                                                    }
                                                }
                                            }

                                            byte[] payload = decoded.toByteArray();
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg","[FastBle STEP1] 解码后payload: " + bytesToHexString(payload) + " len=" + payload.length);
                                            if (payload.length == 0) {
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg","[FastBle STEP2] 过滤: payload为空，丢弃");
                                                return;
                                            }

                                            // Payloads starting with 0xB0 are dropped unless they
                                            // end with 0xF7. bleReceiver applies the same test, so
                                            // both paths filter alike.
                                            if (payload[0] == (byte)0xB0 && payload[payload.length - 1] != (byte)0xF7) {
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", ""+ bytesToHexString(payload) +"");
                                                return;
                                            }
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg","[FastBle STEP3] 通过0xB0过滤: " + bytesToHexString(payload));

                                            // Finds the sender by MAC in bleDeviceMap.
                                            // Notifications that arrive before setupMidiConnection
                                            // has stored the BleDevice find no id and are dropped.
                                            int deviceId = -1;
                                            for (Map.Entry<Integer, BleDevice> entry : bleDeviceMap.entrySet()) {
                                                if (bleDevice.getMac().equals(entry.getValue().getMac())) {
                                                    deviceId = entry.getKey();
                                                    break;
                                                }
                                            }
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg","[FastBle STEP4] deviceId查找: foundId=" + deviceId + " bleDeviceMap.size=" + bleDeviceMap.size());
                                            if (deviceId < 0) {
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg","[FastBle STEP4] 过滤: 未找到deviceId，丢弃");
                                                return;
                                            }

                                            // A payload that answers a pending ping is logged and
                                            // consumed here, not forwarded to Unity.
                                            logStatusResponse(deviceId, payload, 0, payload.length, "");
                                            if (completePendingPingIfResponse(deviceId, payload, 0, payload.length, "")) {
                                                return;
                                            }

                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg","[FastBle STEP6] 转发transitionData: " + bytesToHexString(payload) + " deviceId=" + deviceId);
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", ""+ bytesToHexString(payload) +" deviceId=" + deviceId+"" + devNameLower);

                                            // Port ids are passed as 0 on this path, while the
                                            // system receiver passes the captured port ids;
                                            // deviceType 1 marks Bluetooth.
                                            transitionData(payload, 0, payload.length, deviceId, 0, 0, /*BLE_MIDI*/1, devNameLower);
                                        }
                                    });
                                }
                            };
                            pendingNotifyRunnableMap.put(connectMac, notifyRunnableHolder[0]);
                            bleSetupHandler.postDelayed(notifyRunnableHolder[0], 500);
                        }

                        // Runs when FastBle reports the link down, whether after an explicit
                        // disconnect or a loss. It cancels any waiting notify task and looks up
                        // the id by MAC. For a found id it cancels the ping and disconnects and
                        // forgets the FastBle device, then closes the GATT, ports and MIDI device,
                        // clears per-id state and reports BLE_ADD_DEVICE false.
                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                        	logBleConnectionStage(bleDevice.getMac(), "FASTBLE_DISCONNECTED status=" + status + " active=" + isActiveDisConnected);
                        	mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== onDisConnected 回调触发 =====");
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[BLE连接] 断开回调触发 是否主动断开=" + isActiveDisConnected + " mac=" + bleDevice.getMac() + "" + bleDeviceMap.size());
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "isActiveDisConnected: " + isActiveDisConnected);
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "bleDevice: " + bleDevice.getName() + ", MAC: " + bleDevice.getMac());
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "status: " + status);

                            // 蓝牙断开时，取消该设备所有未执行的延迟notify注册任务
                            Runnable pendingNotifyRunnable = pendingNotifyRunnableMap.remove(bleDevice.getMac());
                            if (pendingNotifyRunnable != null) {
                                bleSetupHandler.removeCallbacks(pendingNotifyRunnable);
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[BLE连接] 已取消未执行的延迟notify注册任务 mac=" + bleDevice.getMac());
                            }

                            // 按MAC从bleDeviceMap查找设备ID
                            Integer key = -1;

                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "开始查找设备ID，bleDeviceMap.size(): " + bleDeviceMap.size());
                            // The loop does not break, so if two entries share the MAC, the last
                            // one visited wins. key stays -1 when nothing matches.
                            for (Map.Entry<Integer, BleDevice> entry : bleDeviceMap.entrySet()) {
                                Integer mapKey = entry.getKey();
                                BleDevice mapValue = entry.getValue();
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + mapKey + ", Mac: " + mapValue.getMac() + ", Device: " + mapValue.getName());

                                if (bleDevice.getMac().equals(mapValue.getMac())) {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ 找到匹配设备，ID: " + mapKey);
                                    key = mapKey;
                                }
                            }

                            // Ping and FastBle cleanup run only for a positive id.
                            if (key > 0) {
                                cancelPendingPing(key);
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+key);
                                if (bleDeviceMap.containsKey(key)) {
                                    BleDevice storedBleDevice = bleDeviceMap.get(key);
                                    BleManager.getInstance().disconnect(storedBleDevice);
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ BleManager disconnect: "+key);
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ onDisConnected: " + storedBleDevice.getName() + "_" + key);
                                    bleDeviceMap.remove(key);
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", ""+key);
                                }
                            } else {
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + key + "), 无法清理资源");
                            }

                            // 清理 gatt 等对象，避免泄漏
                            if (bleGattMap.containsKey(key)) {
                                BluetoothGatt bluetoothGatt = bleGattMap.get(key);
                                if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ) {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
                                }

                                bluetoothGatt.disconnect();
                                bluetoothGatt.close();
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "BluetoothGatt closed:"+key);
                                bleGattMap.remove(key);
                            }

                            // With key -1, none of these containsKey checks match, so an unknown
                            // device leaves the port and device maps untouched.
                            if (midiInputPortMap.containsKey(key)) {
                                try {
                                    midiInputPortMap.get(key).close();
                                    midiInputPortMap.remove(key);
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "MidiInputPort closed:"+key);
                                } catch (IOException e) {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "MidiInputPort Error:", e);
                                }
                            }

                            if (midiOutputPortMap.containsKey(key)) {
                                MidiOutputPort outputPort = midiOutputPortMap.get(key);

                                // 断开并移除bleReceiver
                                if (bleReceiverMap.containsKey(key)) {
                                    try {
                                        outputPort.disconnect(bleReceiverMap.get(key));
                                        bleReceiverMap.remove(key);
                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "bleReceiver disconnect:"+key);
                                    } catch (Exception e) {
                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "bleReceiver Error:", e);
                                    }
                                }

                                // 断开并移除usbReceiver
                                if (usbReceiverMap.containsKey(key)) {
                                    try {
                                        outputPort.disconnect(usbReceiverMap.get(key));
                                        usbReceiverMap.remove(key);
                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "usbReceiver disconnect:"+key);
                                    } catch (Exception e) {
                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "usbReceiver Error:", e);
                                    }
                                }

                                try {
                                    outputPort.close();
                                    midiOutputPortMap.remove(key);
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "MidiOutputPort closed:"+key);
                                } catch (Exception e) {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "MidiOutputPort Error:", e);
                                }
                            }

                            if (midiDeviceMap.containsKey(key)){
                                MidiDevice storedMidiDevice = midiDeviceMap.get(key);
                                 try {
                                    storedMidiDevice.close();
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "MidiDevice closed:"+key);
                                    midiDeviceMap.remove(key);

                                    // Android 13 上手动触发 onDeviceRemoved
                                     if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU){
                                         Integer finalKey = key;
                                         new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                             for (MidiDeviceInfo d : midiManager.getDevices()) {
                                                 if (d.getId() == finalKey) {
                                                     mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "手动执行onDeviceRemoved:"+ finalKey);
                                                     deviceCallback.onDeviceRemoved(d);
                                                 }
                                             }
                                         }, 1000);
                                     }
                                } catch (Exception e) {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "MidiDevice Error:", e);
                                }
                            }

                            // Leftover, diagnostic and dual-GATT state is cleared whether or not
                            // an id was found. Unity is notified only for a found id, under the
                            // add code with ports -1.
                            remainDataMap.remove(key);
                            statusProbeSentAtMs.remove(key);
                            statusProbeAttempts.remove(key);
                            dualGattDeviceIds.remove(key);

                            // 通知Unity层处理状态变化
                            if (callback != null && key > 0) {
                                String mac = bleDevice.getMac();
                                String name = bleDevice.getName() != null ? bleDevice.getName().toLowerCase() : "";
                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[BLE连接] onDisConnected 清理完成，通知Unity断开 id=" + key + " mac=" + mac);
                                callback.connectCallBack(key, BLE_ADD_DEVICE, false, mac, name, -1, -1);
                            }

                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== onDisConnected 回调完成 =====");
                        }
                    });

                } else {
                    // 失败时也要通知Unity层
                    logBleConnectionStage(bleAddress, "SYSTEM_MIDI_OPEN_FAILED");
                    // The system could not open the Bluetooth device. From API 31 the name is read
                    // only when BLUETOOTH_CONNECT is granted, otherwise it is reported as unknown.
                    // The failure goes out as BLE_CONNCET with id -1.
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "midi device is null!");
                    if (callback != null) {
                        String finalBleAddress = bluetoothDevice != null ? bluetoothDevice.getAddress() : "";
                        String deviceName = "";
                        if (bluetoothDevice != null) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                deviceName = bluetoothDevice.getName();
                            } else {
                                deviceName = "Unknown";
                            }
                        }
                        if (deviceName == null) deviceName = "";
                        deviceName = deviceName.toLowerCase();
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "connectCallBack onBluetoothDeviceOpen(midiDevice is null): id=-1, mac=" + finalBleAddress + ", name=" + deviceName);
                        callback.connectCallBack(-1, BLE_CONNCET, false, finalBleAddress, deviceName, -1, -1);
                    }
                    bleConnectionStartedAtMs.remove(bleAddress);
                }
            }
        });
    }

    /**
     * Opens MIDI port 0 in each direction on a Bluetooth MIDI device that is already open, records
     * the device under its MidiDeviceInfo id in every map, reports success under the open code and
     * starts a diagnostic ping. gatt is null in single-GATT mode. enableDuplicateFilter true means
     * FastBle notifications already deliver data, so the system receiver must not forward it
     * again.
     */
    private void setupMidiConnection(MidiDevice midiDevice,final BleDevice cubleDevice, BluetoothGatt gatt, boolean enableDuplicateFilter) {
        final int midiDeviceId = midiDevice.getInfo().getId(); // 真正唯一的设备ID
        final MidiDeviceInfo bleDeviceInfo = midiDevice.getInfo();
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper","[BLE连接] MIDI通道建立开始 deviceId=" + midiDeviceId + " mac=" + cubleDevice.getMac());

        // 提前缓存 port ID
        final int capturedInputPortId = getPortId(bleDeviceInfo, MidiDeviceInfo.PortInfo.TYPE_INPUT);
        // Port ids are read once and captured, so the receiver and the callback report the same
        // values.
        final int capturedOutputPortId = getPortId(bleDeviceInfo, MidiDeviceInfo.PortInfo.TYPE_OUTPUT);
        final String capturedDeviceName = cubleDevice.getName() != null ? cubleDevice.getName().toLowerCase() : "";

        // This receiver applies the same 0xB0/0xF7 filter as the notification path before logging.
        // It reads data[offset] without first checking count.
        MidiReceiver bleReceiver = new MidiReceiver() {
                @Override
                public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
                    // 过滤有效数据
                    if (data[offset] == (byte)0xB0 && data[offset + count - 1] != (byte)0xF7){
                        return;
                    }
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "接受到的设备原始 MIDI 数据: " + bytesToHexString(data));
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "接受到的设备原始 offset 数据: " + offset);
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "接受到的设备原始 count 数据: " + count);
                    // Ping replies are consumed here even when the filter is on, so in dual-GATT
                    // mode a ping completes on whichever path its reply reaches first.
                    logStatusResponse(midiDeviceId, data, offset, count, "BluetoothMidiService");
                    if (completePendingPingIfResponse(midiDeviceId, data, offset, count, "BluetoothMidiService")) {
                        return;
                    }
                    // With the filter off, this receiver is the only data path. With it on, the
                    // bytes are only logged, for comparison with what the notification path
                    // forwarded.
                    if (!enableDuplicateFilter) {
                        transitionData(data, offset, count, midiDeviceId, capturedInputPortId, capturedOutputPortId, 1, capturedDeviceName);
                        return;
                    }
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg",
                            "[去重对比][BluetoothMidiService] 收到(不转发): "
                                    + bytesToHexString(Arrays.copyOfRange(data, offset, offset + count))
                                    + " deviceId=" + midiDeviceId);
                }
            };

        // Stored before the port connects, so teardown can find and detach it.
        bleReceiverMap.put(midiDeviceId, bleReceiver);

        // Output port 0 delivers the device's data to bleReceiver; input port 0 takes the data the
        // app sends.
        MidiOutputPort outputPort = midiDevice.openOutputPort(0);
        outputPort.connect(bleReceiver);
        midiOutputPortMap.put(midiDeviceId, outputPort);

        MidiInputPort inputPort = midiDevice.openInputPort(0);
        midiInputPortMap.put(midiDeviceId, inputPort);

        // 保存 MIDI 设备和蓝牙设备引用
        midiDeviceMap.put(midiDeviceId, midiDevice);
        bleDeviceMap.put(midiDeviceId, cubleDevice);

        if (gatt != null) {
            bleGattMap.put(midiDeviceId, gatt);
        }
        // Membership tells processNextMidiMessage to require a live FastBle connection for this id
        // before it sends.
        if (enableDuplicateFilter) {
            dualGattDeviceIds.add(midiDeviceId);
        } else {
            dualGattDeviceIds.remove(midiDeviceId);
        }

        logBleConnectionStage(cubleDevice.getMac(), "MIDI_PORTS_READY");
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "midi device is OK! deviceId=" + midiDeviceId + ", inputPortId=" + capturedInputPortId + ", outputPortId=" + capturedOutputPortId);

        // Success ends the stage timing for this MAC.
        String mac = cubleDevice.getMac();
        logBleConnectionStage(mac, "UNITY_CONNECTION_SUCCESS");
        bleConnectionStartedAtMs.remove(mac);
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[BLE连接] MIDI通道建立完成，通知Unity deviceId=" + midiDeviceId + ", inputPortId=" + capturedInputPortId + ", outputPortId=" + capturedOutputPortId + ", mac=" + mac + ", name=" + capturedDeviceName);
        if (callback != null) {
            callback.connectCallBack(midiDeviceId, BLE_OPEN_DEVICE, true, mac, capturedDeviceName, capturedInputPortId, capturedOutputPortId);
        }

        byte[] pingData;
        // The probe bytes are chosen by whether the lowercased name contains popupiano.
        if (!capturedDeviceName.contains("popupiano")){
            pingData = new byte[]{};
        }else {
            pingData = new byte[]{};
        }
        // The result is only logged; a missing reply does not undo the connection.
        pingMidiDevice(midiDeviceId, pingData, MIDI_CONNECTION_PING_TIMEOUT_MS, MIDI_CONNECTION_PING_RETRIES,
                new MidiPingCallback() {
                    @Override
                    public void onPingResult(int deviceId, boolean success) {
                        logBleConnectionStage(mac, success ? "STATUS_PROBE_OK" : "STATUS_PROBE_NO_REPLY");
                        mLog(success ? "" : "", "musiccp_android_log_java:" + "MidiDeviceHelper",
                                "[BLE连接] MIDI在线探测(仅诊断，不影响连接) deviceId=" + deviceId + " mac=" + mac + " success=" + success);
                    }
                });

    }


    /**
     * Lists every MIDI device and reports each one to callback.midiDeviceInfoCallBack. USB devices
     * whose name passes the product test are added to usbDeviceInfoMap. Returns true if at least
     * one was added on this call. Entries are never removed here, so the map keeps devices from
     * earlier calls until onDeviceRemoved drops them.
     */
    public boolean getMidiDevcie() {
        boolean foundUsbDevice = false;

        if (midiManager == null) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "midiManager is null");
            return foundUsbDevice;
        }

        final MidiDeviceInfo[] devices = midiManager.getDevices(); // 设备信息
        // 混合调试日志：同时输出 Android 日志和 Unity 日志，方便定位
        for (MidiDeviceInfo device : devices) {
            Bundle properties = device.getProperties();
            mLog("", "musiccp_android_log_java:MIDI_DEBUG", "Found MIDI设备: ID=" + device.getId() +
                    " Type=" + device.getType() +
                    " Name=" + properties.getString("name") + "" +
                    device.getInputPortCount() + "" +
                    device.getOutputPortCount());
        }

        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", " getMidiDevice:" + devices.length);

        for (int i = 0; i < devices.length; i++) {
            int id = devices[i].getId(); // 设备 ID
            int type = devices[i].getType(); // 设备类型（1=USB，2=虚拟，3=蓝牙）
            String deviceModel = (String) devices[i].getProperties().get("name"); // 设备型号

            // Only USB devices with a non-null name are candidates.
            if (type == MidiDeviceInfo.TYPE_USB && deviceModel != null && (deviceModel.toLowerCase().contains("popupiano") || deviceModel.toLowerCase().contains("partystudio")
                    || deviceModel.toLowerCase().contains("partykeys") || deviceModel.toLowerCase().contains(""))) {
                usbDeviceInfoMap.put(id, devices[i]);
                foundUsbDevice = true;
            }

            if (callback != null){
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "callback is null");
                callback.midiDeviceInfoCallBack(id, type, deviceModel);
            }
        }

        return foundUsbDevice;
    }

    /**
     * Opens the USB devices collected by getMidiDevcie. The work runs on the UI thread, and an
     * empty map is reported as BLE_CONNCET false with id -1. For each device that passes the name
     * check and is not yet open, openDevice runs asynchronously. Its listener, on the main looper,
     * opens output port 0 with a forwarding receiver, then input port 0, and reports
     * USB_OPEN_DEVICE with the outcome.
     */
    public void connectCurrentDevice() {
        if (midiManager == null) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "MidiManager is null. Please call init() first.");
            if (callback != null) {
                callback.connectCallBack(-1, BLE_CONNCET, false, "null", "", -1, -1);
            }
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (usbDeviceInfoMap.size() < 1){
                    if (callback != null) {
                        callback.connectCallBack(-1, BLE_CONNCET, false, "null", "", -1, -1);
                    }
                }else {
                    for (Integer id : usbDeviceInfoMap.keySet()) {
                        MidiDeviceInfo midiDeviceInfo = usbDeviceInfoMap.get(id);
                        String deviceModel = extractUsbProductName((String) midiDeviceInfo.getProperties().get("name"));
                        // The canonical name must contain one of the three product strings here.
                        // Devices failing this check stay in usbDeviceInfoMap but are skipped.
                        if (deviceModel.isEmpty() || !(deviceModel.contains("popupiano") || deviceModel.contains("partystudio")
                                || deviceModel.contains("partykeys"))) {
                            continue;
                        }
                        // An open device keeps its ports; only devices not yet open are opened.
                        if (midiDeviceMap.containsKey(id)) {
                            continue;
                        }
                        midiManager.openDevice(midiDeviceInfo, new MidiManager.OnDeviceOpenedListener() {
                            @Override
                            public void onDeviceOpened(MidiDevice device) {

                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== USB onDeviceOpened 回调触发 =====");

                                // A null device means the open failed; there is no id, so -1 is
                                // reported.
                                if (device == null) {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "❌ midiDevice is null");
                                    if (callback != null) {
                                        callback.connectCallBack(-1, USB_OPEN_DEVICE, false,
                                                buildUsbMac(-1, -1, -1, deviceModel),
                                                deviceModel, -1, -1);
                                    }
                                } else {
                                    int deviceId = device.getInfo().getId();
                                    MidiDeviceInfo midiInfo = device.getInfo();
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId);
                                    // success
                                    try {
                                        // Output port 0 is opened and its receiver connected
                                        // before input port 0. If the input port then fails, the
                                        // output port and its receiver are undone, so no half-open
                                        // device stays in the maps.
                                        MidiOutputPort outputPort = device.openOutputPort(0);
                                        if (outputPort == null) {
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "❌ openOutputPort 返回 null");
                                            if (callback != null) {
                                                callback.connectCallBack(deviceId, USB_OPEN_DEVICE, false,
                                                        buildUsbMac(deviceId, -1, -1, deviceModel),
                                                        deviceModel, -1, -1);
                                            }
                                        } else {
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");

                                            // 缓存 port ID，callback 中使用稳定的局部变量
                                            final int capturedOutputPortId = getPortId(midiInfo, MidiDeviceInfo.PortInfo.TYPE_OUTPUT);
                                            final int capturedInputPortId = getPortId(midiInfo, MidiDeviceInfo.PortInfo.TYPE_INPUT);
                                            final String capturedDeviceName = deviceModel;
                                            final int capturedUsbDeviceId = deviceId;
                                            // 创建用于接收设备返回数据的 Receiver
                                            MidiReceiver usbReceiver = new MidiReceiver() {
                                                @Override
                                                public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
                                                    // Every USB message is forwarded unfiltered as
                                                    // deviceType 2, with the captured port ids and name.
                                                    transitionData(data, offset, count, capturedUsbDeviceId, capturedInputPortId, capturedOutputPortId, 2, capturedDeviceName);
                                                }
                                            };


                                            // 连接 Receiver 到 OutputPort
                                            outputPort.connect(usbReceiver);

                                            midiOutputPortMap.put(deviceId, outputPort);
                                            usbReceiverMap.put(deviceId, usbReceiver);
                                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✅ MidiOutputPort 已连接并存入map");

                                            // 打开输入端口，用于接收 APP 发送的数据
                                            MidiInputPort inputPort = device.openInputPort(0);
                                            if (inputPort != null) {
                                                // The device itself is stored only after both ports
                                                // have opened; connectCurrentDevice checks for that
                                                // entry to avoid opening the device again.
                                                midiInputPortMap.put(deviceId, inputPort);
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✅ MidiInputPort 打开成功并存入map，ID: " + deviceId);

                                                // 保存 MIDI 设备引用
                                                midiDeviceMap.put(deviceId, device);
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");

                                                if (callback != null) {
                                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "通知Unity: USB_OPEN_DEVICE = true");
                                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId + ", inputPortId=" + capturedInputPortId + ", outputPortId=" + capturedOutputPortId + ", name=" + deviceModel);
                                                    callback.connectCallBack(deviceId, USB_OPEN_DEVICE, true,
                                                            buildUsbMac(deviceId, capturedInputPortId, capturedOutputPortId, deviceModel),
                                                            deviceModel, capturedInputPortId, capturedOutputPortId);
                                                }

                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== USB 设备连接完成，ID: " + deviceId + ", inputPortId: " + capturedInputPortId + ", outputPortId: " + capturedOutputPortId + " =====");
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "当前 midiInputPortMap.size(): " + midiInputPortMap.size());
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "当前 midiOutputPortMap.size(): " + midiOutputPortMap.size());
                                            } else {
                                                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "❌ openInputPort 返回 null");
                                                // 清理已打开的 OutputPort
                                                outputPort.disconnect(usbReceiver);
                                                outputPort.close();
                                                midiOutputPortMap.remove(deviceId);
                                                usbReceiverMap.remove(deviceId);

                                                if (callback != null) {
                                                    callback.connectCallBack(deviceId, USB_OPEN_DEVICE, false,
                                                            buildUsbMac(deviceId, -1, capturedOutputPortId, deviceModel),
                                                            deviceModel, -1, capturedOutputPortId);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "❌ USB设备连接过程中发生异常", e);
                                        if (callback != null) {
                                            callback.connectCallBack(deviceId, USB_OPEN_DEVICE, false,
                                                    buildUsbMac(deviceId, -1, -1, deviceModel),
                                                    deviceModel, -1, -1);
                                        }
                                    }
                                }
                            }
                        }, new Handler(Looper.getMainLooper()));
                    }
                }


            }
        });
    }
    
    /**
     * Main-looper handler for the delayed notify subscriptions. Keeping one instance lets
     * removeCallbacks cancel the exact runnable.
     */
    private final Handler bleSetupHandler = new Handler(Looper.getMainLooper());
    /**
     * Bytes left over after the last complete message of each device; transitionData prepends them
     * to the next arrival.
     */
    private final Map<Integer, byte[]> remainDataMap = new ConcurrentHashMap<>();
    /**
     * Outgoing messages waiting for the send thread. ArrayDeque is not synchronized, so offers and
     * polls are posted to midiSendHandler.
     */
    private final Queue<byte[]> midiSendQueue = new ArrayDeque<>();
    /**
     * True while a processNextMidiMessage chain is scheduled. sendMsgToDevice starts a chain only
     * when it is false, and each exit that stops the chain sets it back to false.
     */
    private boolean isSendingMidi = false;
    /**
     * Ping state per id: pending ids, timeout runnables and result callbacks. The timeout and the
     * reply handler both start by removing the id from this set, and only the one whose remove
     * succeeds goes on. Each attempt therefore yields one outcome, even when reply and timeout
     * race on different threads.
     */
    private final Set<Integer> pendingPingDeviceIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Map<Integer, Runnable> pingTimeoutRunnables = new ConcurrentHashMap<>();
    private final Map<Integer, MidiPingCallback> activePingCallbacks = new ConcurrentHashMap<>();

    // 每设备独立 MIDI 数据流状态，防止一台设备的半包污染另一台设备的数据
    private void transitionData(byte[] data, int offset, int count, int deviceId, int inputPortId, int outputPortId, int deviceType, String deviceName) {
        // Prepends the device's leftover bytes to the new slice and hands the whole buffer to
        // processData. For example, leftover F0 7E and new 01 F7 become F0 7E 01 F7, which then
        // goes out as one SysEx.
        byte[] remain = remainDataMap.getOrDefault(deviceId, new byte[0]);
        byte[] chunk = new byte[remain.length + count];
        System.arraycopy(remain, 0, chunk, 0, remain.length);
        System.arraycopy(data, offset, chunk, remain.length, count);
        processData(chunk, deviceId, inputPortId, outputPortId, deviceType, deviceName);
    }

    /**
     * Splits a buffer at every status byte from 0x80 to 0xF0 found after the first position: the
     * part before it goes to sendData and the rest recurses. A SysEx that starts with F0 but lacks
     * a final F7 is stored whole until more data arrives. Example: 90 3C 64 80 3C 00 sends 90 3C
     * 64, then recurses on 80 3C 00; that part has no later status byte, so it is sent and the
     * leftover is cleared.
     */
    private void processData(byte[] data, int deviceId, int inputPortId, int outputPortId, int deviceType, String deviceName){
        if (data.length > 1){
            for (int i = 1 ;i < data.length;i++ ){
                // The range test below compares signed bytes: (byte)0x80 is -128 and (byte)0xF0 is
                // -16. So it covers the unsigned values 0x80 to 0xF0, while data bytes 0x00–0x7F
                // (non-negative) and F1–FF (-15 to -1) never split.
                byte currentByte = data[i];
                // 寻找下一个状态字节
                if ((byte)0x80 <= currentByte && currentByte <= (byte)0xf0 ){
                    byte[] firstMessage = new byte[i];
                    byte[] remainData  = new byte[data.length - i];
                    System.arraycopy(data, 0, firstMessage, 0, i);
                    System.arraycopy(data, i, remainData, 0, data.length - i);
                    sendData(firstMessage, deviceId, inputPortId, outputPortId, deviceType, deviceName);
                    processData(remainData, deviceId, inputPortId, outputPortId, deviceType, deviceName);
                    return;
                }
            }

            // 长 SysEx 未收完整，等待后续分包到达
            if ((byte)0xF0 == data[0] && data[data.length-1] != (byte)0xF7){
                remainDataMap.put(deviceId, data);
                return;
            }

            sendData(data, deviceId, inputPortId, outputPortId, deviceType, deviceName);
            remainDataMap.remove(deviceId);
            return;
        }
        // A single byte, such as a status waiting for its data bytes, is kept so that the next
        // arrival completes it: 90 now and 3C 64 later become 90 3C 64. An empty buffer leaves the
        // stored bytes unchanged.
        if (data.length == 1){
            remainDataMap.put(deviceId, new byte[]{data[0]});
            return;
        }
    }

    /**
     * Delivers one message to callback.midiReceiver, tagged with the Bluetooth MAC when
     * bleDeviceMap knows the id and with the built USB identifier otherwise. A channel message of
     * four or more bytes is split using running status: 90 3C 64 3E 50 goes out as 90 3C 64 and 90
     * 3E 50.
     */
    private void sendData(byte[] data, int deviceId, int inputPortId, int outputPortId, int deviceType, String deviceName){
        final String usbMac = buildUsbMac(deviceId, inputPortId, outputPortId, deviceName);
        // MAC 从 bleDeviceMap 查找，找不到时使用 USB 标识
        final BleDevice bleDev = bleDeviceMap.get(deviceId);
        final String finalMac = (bleDev != null) ? bleDev.getMac() : usbMac;
        byte statusByte = data[0];
        // Signed compare: status bytes 0x80–0xEF are below (byte)0xF0 = -16. System bytes
        // 0xF0–0xFF and a leading data byte 0x00–0x7F are not, so they go out whole in the else
        // branch.
        if (statusByte < (byte) 0xf0){
            if (data.length < 4){
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "接受到的设备数据，发给unity: " + bytesToHexString(data));
                if (callback != null) {
                    callback.midiReceiver(data, deviceId, inputPortId, outputPortId, deviceType, deviceName, finalMac);
                }
                return;
            }

            int pos = 1;
            while (pos < data.length) {
                if ((data.length - pos) > 1){
                    byte[] subData = new byte[3];
                    subData[0] = statusByte;
                    System.arraycopy(data, pos, subData, 1, 2);
                    pos += 2;
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "接受到的设备数据，发给unity: " + bytesToHexString(data));

                    if (callback != null) {
                        callback.midiReceiver(subData, deviceId, inputPortId, outputPortId, deviceType, deviceName, finalMac);
                    }

                }
                else if ((data.length - pos) > 0){
                    // With one byte left, it becomes a two-byte message with the status repeated:
                    // C0 05 06 07 gives C0 05 06 and then C0 07. pos then passes the end and the
                    // loop stops.
                    byte[] subData = new byte[2];
                    subData[0] = statusByte;
                    System.arraycopy(data, pos, subData, 1, 1);
                    pos += 2;
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "接受到的设备数据，发给unity: " + bytesToHexString(data));

                    if (callback != null) {
                        callback.midiReceiver(subData, deviceId, inputPortId, outputPortId, deviceType, deviceName, finalMac);
                    }

                }
            }
        } else {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "接受到的设备数据，发给unity: " + bytesToHexString(data));

            if (callback != null) {
                callback.midiReceiver(data, deviceId, inputPortId, outputPortId, deviceType, deviceName, finalMac);
            }
        }
    }

    /**
     * Service and characteristic identifiers handed to FastBle notify on the dual-GATT path.
     */
    private static final String BLE_MIDI_SERVICE_UUID = "";
    private static final String BLE_MIDI_CHAR_UUID = "";

    // 判断是否为盒子心跳包
    private boolean isBoxHeartbeat(byte[] data, int offset, int count) {
        // Matches frames of at least 8 bytes that start with F0 and hold the given values at bytes
        // 2 and 7. The length test comes first, so the indexed reads stay in range. It is used
        // only to keep these frames out of the send logs.
        return count >= 8
                && data[offset] == (byte) 0xf0
                && data[offset + 2] == (byte) 0x30
                && data[offset + 7] == (byte) 0x7f;
    }

    /**
     * Entry point for bytes from Unity. The slice is copied so the caller may reuse its buffer,
     * and the copy is queued on the send thread. Data is dropped when init never succeeded or
     * destroy has run. No target device is chosen here; processNextMidiMessage later writes to
     * every open input port.
     */
    public void sendMsgToDevice(byte[] data, int offset, int count){
        boolean isHeartbeat = isBoxHeartbeat(data, offset, count);
        if (!isHeartbeat) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "" + bytesToHexString(data));
        }
        
        if (midiSendHandler == null) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "");
            return;
        }
        
        // 将数据添加到队列中
        final byte[] dataCopy = Arrays.copyOfRange(data, offset, offset + count);
        
        // The offer and the flag test run together on the send thread. A message queued while a
        // chain is running is therefore picked up by that chain rather than starting a second one.
        midiSendHandler.post(() -> {
            midiSendQueue.offer(dataCopy);
            
            // 如果当前没有正在发送的消息，开始处理队列
            if (!isSendingMidi) {
                processNextMidiMessage();
            }
        });
    }
    
    /**
     * Runs only on the send thread. Each call polls one message, checks that something can receive
     * it, writes it in chunks to every input port, and reposts itself after MIDI_SEND_INTERVAL_MS
     * until the queue is empty. When a check fails or a write hits EPIPE, the chain stops: the
     * polled message is dropped, later messages stay queued, and the next sendMsgToDevice restarts
     * the chain.
     */
    private void processNextMidiMessage() {
        if (midiSendQueue.isEmpty()) {
            isSendingMidi = false;
            return;
        }
        
        isSendingMidi = true;
        byte[] data = midiSendQueue.poll();
        
        // 检查是否有连接的蓝牙设备
        if (bleDeviceMap.size() > 0) {
            // When Bluetooth devices exist, at least one must be usable: a single-GATT device
            // always counts, a dual-GATT device only while FastBle reports it connected. With no
            // Bluetooth devices this check is skipped, and the USB ports alone decide.
            boolean hasConnectedDevice = false;
            for (Map.Entry<Integer, BleDevice> entry : bleDeviceMap.entrySet()) {
                BleDevice device = entry.getValue();
                if (dualGattDeviceIds.contains(entry.getKey())
                        && !BleManager.getInstance().isConnected(device)) {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", ""+device.getName()+"");
                } else {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "蓝牙设备已连接: "+device.getName() + " dualGatt=" + dualGattDeviceIds.contains(entry.getKey()));
                    hasConnectedDevice = true;
                }
            }
            
            // 如果没有已连接的蓝牙设备，停止发送
            if (!hasConnectedDevice) {
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "所有蓝牙设备都未连接，停止发送数据");
                isSendingMidi = false;
                return;
            }
        }

        // Having no input port at all stops the chain, whatever the Bluetooth check found.
        if (midiInputPortMap.isEmpty() || midiInputPortMap.size() <= 0) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "没有可用的MIDI输入端口，midiInputPortMap为空");
            isSendingMidi = false;
            return;
        }
        
        // Messages are cut into 16-byte chunks: 40 bytes give ceil(40 / 16) = 3 chunks covering
        // bytes 0–15, 16–31 and 32–39. Each chunk is preceded by a 10 ms sleep on the send thread
        // and goes to every port before the next chunk starts.
        final int chunkSize = 16;
        boolean isHeartbeat = isBoxHeartbeat(data, 0, data.length);
        
        // 分包发送大于16个字节的数据
        int chunks = (int) Math.ceil(data.length / (double) chunkSize);
        
        for (int i = 0; i < chunks; i++) {
            int start = i * chunkSize;
            int end = Math.min(start + chunkSize, data.length);
            byte[] sendData = Arrays.copyOfRange(data, start, end);
            
            try {
                // 每包间隔 10ms
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // 忽略中断异常
            }
            
            // 发送到所有连接的输入端口
            for (Map.Entry<Integer, MidiInputPort> entry : midiInputPortMap.entrySet()) {
                MidiInputPort midiInputPort = entry.getValue();
                if (midiInputPort != null) {
                    try {
                        // Diagnostic probe bookkeeping happens for each port before the write.
                        recordStatusProbeTx(entry.getKey(), sendData, 0, sendData.length, "AppQueue");
                        midiInputPort.send(sendData, 0, end - start);
                        if (!isHeartbeat) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", i + "_发送分包的数据: " + bytesToHexString(sendData));
                        }
                    } catch (IOException e) {
                        // EPIPE ends the whole chain at once, skipping the remaining ports and
                        // chunks. Other IO errors are logged and the loop continues.
                        if (e.getMessage() != null && e.getMessage().contains("EPIPE")) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "MIDI设备连接已断开(EPIPE)");
                            isSendingMidi = false;
                            return;
                        }
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "send error: " + e.getMessage(), e);
                    }
                }
            }
        }

        // Schedules the next queued message after the fixed gap.
        midiSendHandler.postDelayed(this::processNextMidiMessage, MIDI_SEND_INTERVAL_MS);
    }

    /**
     * Pings each device that has an input port, iterating a copy of the keys so that removals
     * during the loop do not disturb it. The name comes from the FastBle device or, for USB, from
     * the MIDI device's name property; it only selects the probe bytes. Results are only logged.
     */
    public void pingMidiDevice() {
        if (midiInputPortMap.isEmpty()) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[MIDI Ping] 当前无已连接的 MIDI 设备，跳过探测");
            return;
        }
        for (Integer deviceId : new ArrayList<>(midiInputPortMap.keySet())) {
            String deviceName = "";
            if (bleDeviceMap.containsKey(deviceId)) {
                BleDevice bleDevice = bleDeviceMap.get(deviceId);
                deviceName = (bleDevice.getName() != null ? bleDevice.getName().toLowerCase() : "");
            } else if (midiDeviceMap.containsKey(deviceId)) {
                deviceName = extractUsbProductName((String) midiDeviceMap.get(deviceId).getInfo().getProperties().get("name"));
            }
            byte[] pingData = deviceName.contains("popupiano") ? new byte[]{} : new byte[]{};
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[MIDI Ping] 手动触发探测 deviceId=" + deviceId + " name=" + deviceName);
            final String targetDeviceName = deviceName;
            pingMidiDevice(deviceId, pingData, MIDI_CONNECTION_PING_TIMEOUT_MS, MIDI_CONNECTION_PING_RETRIES,
                    new MidiPingCallback() {
                        @Override
                        public void onPingResult(int resultDeviceId, boolean success) {
                            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[MIDI Ping] 手动探测结果 deviceId=" + resultDeviceId + " name=" + targetDeviceName + " success=" + success);
                        }
                    });
        }
    }

    /**
     * Sends probeData to one device and waits timeoutMs for a reply that
     * completePendingPingIfResponse accepts. The callback and the timeout runnable are registered
     * before the probe is sent, so even a fast reply finds the pending state. A new call for the
     * same id replaces the stored callback and runnable.
     */
    public void pingMidiDevice(int deviceId, byte[] probeData, long timeoutMs, int maxRetry, MidiPingCallback pingCallback) {
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[MIDI Ping] 开始 deviceId=" + deviceId + " timeout=" + timeoutMs + "ms maxRetry=" + maxRetry);

        // Without mainHandler (init not run) or without an input port for the id, the callback
        // receives false on the main looper and nothing is sent.
        if (mainHandler == null || !midiInputPortMap.containsKey(deviceId)) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId);
            if (pingCallback != null) {
                new Handler(Looper.getMainLooper()).post(() -> pingCallback.onPingResult(deviceId, false));
            }
            return;
        }

        activePingCallbacks.put(deviceId, pingCallback);
        pendingPingDeviceIds.add(deviceId);

        // Claims the pending id; if a reply already claimed it, this does nothing. Otherwise it
        // retries with one retry fewer, or reports false when none are left.
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pendingPingDeviceIds.remove(deviceId)) {
                    pingTimeoutRunnables.remove(deviceId);
                    activePingCallbacks.remove(deviceId);
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[MIDI Ping] 超时 deviceId=" + deviceId + ""+maxRetry);
                    if (maxRetry > 0) {
                        pingMidiDevice(deviceId, probeData, timeoutMs, maxRetry - 1, pingCallback);
                    } else {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[MIDI Ping] 全部重试失败，MIDI 通信不可用 deviceId=" + deviceId);
                        if (pingCallback != null) {
                            pingCallback.onPingResult(deviceId, false);
                        }
                    }
                }
            }
        };
        pingTimeoutRunnables.put(deviceId, timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, timeoutMs);

        sendPingToDevice(deviceId, probeData);
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[MIDI Ping] 探测包已发送: " + bytesToHexString(probeData));
    }

    /**
     * A reply is an F0…F7 frame of at least 6 bytes whose byte 2 is 0x0A, or a frame of at least 9
     * bytes with byte 2 = 0x30 and byte 7 = 0x02. The bounds test comes first, so no read leaves
     * the slice.
     */
    private boolean isMidiPingResponse(byte[] msg, int offset, int count) {
        if (msg == null || count < 6 || offset < 0 || offset + count > msg.length) {
            return false;
        }
        return msg[offset] == (byte) 0xf0 && msg[offset + count - 1] == (byte) 0xf7
                && (msg[offset + 2] == (byte) 0x0a
                || (count >= 9 && msg[offset + 2] == (byte) 0x30 && msg[offset + 7] == (byte) 0x02));
    }

    // 收到在线状态响应时结束对应设备的 ping
    private boolean completePendingPingIfResponse(int deviceId, byte[] msg, int offset, int count, String channel) {
        // Returns true only when it ended a pending ping, and both callers then keep the message
        // from Unity. With no ping pending, a reply-shaped message is forwarded like any other. On
        // success the timeout is cancelled and true is posted to the stored callback.
        if (!pendingPingDeviceIds.contains(deviceId) || !isMidiPingResponse(msg, offset, count)) {
            return false;
        }
        if (pendingPingDeviceIds.remove(deviceId)) {
            Runnable timeoutRunnable = pingTimeoutRunnables.remove(deviceId);
            MidiPingCallback pendingCallback = activePingCallbacks.remove(deviceId);
            if (timeoutRunnable != null && mainHandler != null) {
                mainHandler.removeCallbacks(timeoutRunnable);
            }
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[MIDI Ping] " + channel + "收到在线状态响应 deviceId=" + deviceId);
            if (pendingCallback != null && mainHandler != null) {
                mainHandler.post(() -> pendingCallback.onPingResult(deviceId, true));
            }
            return true;
        }
        return false;
    }

    /**
     * Bypasses the queue but is posted to the same send thread, so the probe never lands between
     * the chunks of one queued message. It goes only to the target device's port, and nothing is
     * sent if that port was closed in the meantime.
     */
    private void sendPingToDevice(int deviceId, byte[] data) {
        if (midiSendHandler == null) return;
        final byte[] pingData = Arrays.copyOf(data, data.length);
        midiSendHandler.post(() -> {
            MidiInputPort inputPort = midiInputPortMap.get(deviceId);
            if (inputPort != null) {
                try {
                    recordStatusProbeTx(deviceId, data, 0, data.length, "ConnectionPing");
                    inputPort.send(pingData, 0, pingData.length);
                } catch (IOException e) {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg", "MIDI Ping发送失败 deviceId=" + deviceId, e);
                }
            }
        });
    }

    /**
     * Ids set up with the duplicate filter on. setupMidiConnection adds or removes each id, and
     * onDisConnected and cleanupDeviceResources remove it again.
     */
    private final Set<Integer> dualGattDeviceIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    // 缓存各个蓝牙设备连接时的notify延迟注册任务，用于蓝牙断开时取消
    private final Map<String, Runnable> pendingNotifyRunnableMap = new ConcurrentHashMap<>();

    // BLE 连接阶段耗时记录
    private final Map<String, Long> bleConnectionStartedAtMs = new ConcurrentHashMap<>();
    /**
     * Status-probe diagnostics: the time of the last probe sent to each id and how many have been
     * sent. recordStatusProbeTx fills them, logStatusResponse reads the time, and the disconnect
     * paths clear them.
     */
    private final Map<Integer, Long> statusProbeSentAtMs = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> statusProbeAttempts = new ConcurrentHashMap<>();

    /**
     * Elapsed time is -1 when no start was recorded for the MAC. Example: a request recorded at
     * elapsedRealtime 10000 and a stage logged at 10450 print elapsedMs=450.
     */
    private void logBleConnectionStage(String mac, String stage) {
        Long startedAt = bleConnectionStartedAtMs.get(mac);
        long elapsedMs = startedAt == null ? -1L : SystemClock.elapsedRealtime() - startedAt;
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper",
                "" + stage + " mac=" + mac + " elapsedMs=" + elapsedMs);
    }

    /**
     * Outgoing counterpart of isMidiPingResponse: the same framing, but with byte 7 = 0x01 in the
     * long form. The short form with byte 2 = 0x0A passes both tests.
     */
    private boolean isMidiStatusProbe(byte[] msg, int offset, int count) {
        if (msg == null || count < 6 || offset < 0 || offset + count > msg.length) {
            return false;
        }
        if (msg[offset] != (byte) 0xf0 || msg[offset + count - 1] != (byte) 0xf7) {
            return false;
        }
        return msg[offset + 2] == (byte) 0x0a
                || (count >= 9 && msg[offset + 2] == (byte) 0x30 && msg[offset + 7] == (byte) 0x01);
    }

    /**
     * Called for every chunk and every ping before it is written. Only frames accepted by
     * isMidiStatusProbe update the time and the attempt counter, which keeps growing until the id
     * is cleaned up.
     */
    private void recordStatusProbeTx(int deviceId, byte[] msg, int offset, int count, String source) {
        if (!isMidiStatusProbe(msg, offset, count)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        statusProbeSentAtMs.put(deviceId, now);
        int attempt = statusProbeAttempts.getOrDefault(deviceId, 0) + 1;
        statusProbeAttempts.put(deviceId, attempt);
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg",
                "[MIDI状态诊断] TX source=" + source + " deviceId=" + deviceId
                        + " attempt=" + attempt + " elapsedRealtimeMs=" + now
                        + " raw=" + bytesToHexString(Arrays.copyOfRange(msg, offset, offset + count)));
    }

    /**
     * Logs any slice longer than 7 bytes whose byte 7 is 0x02, with the latency since the last
     * recorded probe. The early return checks length before reading byte 7, so the fixed reads of
     * bytes 1 to 6 stay in range; bytes 8 and 9 are read only when the count reaches 10 and 11.
     * frameValid also requires at least 10 bytes, F0 first, 0x30 at byte 2 and F7 last.
     */
    private void logStatusResponse(int deviceId, byte[] msg, int offset, int count, String channel) {
        if (msg == null || offset < 0 || count <= 7 || offset + count > msg.length || msg[offset + 7] != (byte) 0x02) {
            return;
        }
        boolean frameValid = count >= 10
                && msg[offset] == (byte) 0xf0
                && msg[offset + 2] == (byte) 0x30
                && msg[offset + count - 1] == (byte) 0xf7;
        Long sentAt = statusProbeSentAtMs.get(deviceId);
        String latency = sentAt == null ? "unknown" : String.valueOf(SystemClock.elapsedRealtime() - sentAt);
        String level = count >= 10 ? String.format(Locale.US, "", msg[offset + 8] & 0xff) : "missing";
        String version = count >= 11 ? String.format(Locale.US, "", msg[offset + 9] & 0xff) : "missing";
        mLog(frameValid ? "" : "", "musiccp_android_log_java:" + "MidiDeviceHelper_midiMsg",
                "[MIDI状态诊断] RX command=0x02 source=" + channel + " deviceId=" + deviceId
                        + " latencyMs=" + latency + " length=" + count
                        + " frameValid=" + frameValid
                        + " deviceType=" + String.format(Locale.US, "", msg[offset + 1] & 0xff)
                        + " dst=" + String.format(Locale.US, "", msg[offset + 3] & 0xff, msg[offset + 4] & 0xff)
                        + " src=" + String.format(Locale.US, "", msg[offset + 5] & 0xff, msg[offset + 6] & 0xff)
                        + " level=" + level + " version=" + version
                        + " raw=" + bytesToHexString(Arrays.copyOfRange(msg, offset, offset + count)));
    }

    /**
     * Stops the send thread with quitSafely, which lets messages already due run and discards
     * delayed ones. It then clears the queue and undoes both registrations. Open ports, MIDI
     * devices and Bluetooth links are left as they are.
     */
    public void destroy(){
        if (midiSendThread != null) {
            midiSendThread.quitSafely();
            midiSendThread = null;
            midiSendHandler = null;
        }
        midiSendQueue.clear();
        isSendingMidi = false;
        dualGattDeviceIds.clear();
        // Undoes registerReceiver and init's device callback; both register again when called again.
        if (mUSBReceiver != null) {
            activity.unregisterReceiver(mUSBReceiver);
            mUSBReceiver = null;
        }
        if (deviceCallback != null) {
            midiManager.unregisterDeviceCallback(deviceCallback);
        }
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "MIDI发送队列已销毁");
    }


    /**
     * Writes to the Android log at the priority named by the first letter of level, using debug
     * when level is empty or the letter is unknown. When a Unity activity exists, it also sends
     * "[LEVEL][tag] msg" to the Game object's OnMidiDeviceHelperLog through UnitySendMessage.
     * Exceptions from Unity are swallowed, so logging cannot break a caller.
     */
    private static void mLog(String level, String tag, String msg) {
        switch (level.isEmpty() ? 'd' : level.charAt(0)) {
            case 'i':
                Log.i(tag, msg);
                break;
            case 'w':
                Log.w(tag, msg);
                break;
            case 'e':
                Log.e(tag, msg);
                break;
            default://d
                Log.d(tag, msg);
                break;
        }
        try {
            if (UnityPlayer.currentActivity != null) {
                UnityPlayer.UnitySendMessage("Game", "OnMidiDeviceHelperLog", "[" + level.toUpperCase() + "][" + tag + "] " + msg);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Works like the three-argument form, except that the Android log gets the Throwable itself,
     * while Unity receives the message with the stack trace text appended after a newline.
     */
    private static void mLog(String level, String tag, String msg, Throwable tr) {
        String trMsg = msg + "\n" + Log.getStackTraceString(tr);
        switch (level.isEmpty() ? 'd' : level.charAt(0)) {
            case 'i':
                Log.i(tag, msg, tr);
                break;
            case 'w':
                Log.w(tag, msg, tr);
                break;
            case 'e':
                Log.e(tag, msg, tr);
                break;
            default://d
                Log.d(tag, msg, tr);
                break;
        }
        try {
            if (UnityPlayer.currentActivity != null) {
                UnityPlayer.UnitySendMessage("Game", "OnMidiDeviceHelperLog", "[" + level.toUpperCase() + "][" + tag + "] " + trMsg);
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Renders bytes as two-digit lowercase hex, separated by spaces inside brackets: 0x90, 0x3C,
     * 0x05 gives "[90 3c 05]", and null or empty gives "[]".
     */
    private String bytesToHexString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
            if (i < bytes.length - 1) {
                sb.append(" ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Unity请求断开指定设备
     * @param deviceId 设备ID（usbDeviceInfoMap或bleDeviceMap中的key）
     * @param deviceMac 设备MAC地址
     */
    public void disconnectDevice(int deviceId, String deviceMac) {
        // Handles a disconnect request from Unity. If the device, GATT and FastBle maps all lack
        // the id, BLE_OPEN_DEVICE false is reported at once. A connected FastBle device is
        // disconnected and left to onDisConnected, and a check 5000 ms later runs
        // cleanupDeviceResources if bleDeviceMap still holds the id. Any other id, such as a USB
        // device or a FastBle link already down, is cleaned up right away.
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== disconnectDevice 开始 =====");
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "来自Unity的断开设备请求 - 设备ID:" + deviceId + ", MAC:" + deviceMac);

        // 检查设备在各个map中的状态
        boolean hasBleDevice = bleDeviceMap.containsKey(deviceId);
        boolean hasBleGatt = bleGattMap.containsKey(deviceId);
        boolean hasMidiDevice = midiDeviceMap.containsKey(deviceId);
        boolean hasInputPort = midiInputPortMap.containsKey(deviceId);
        // The port flags are only logged. The decision below uses the device, GATT and FastBle
        // maps, so an id with only a port left is treated as gone.
        boolean hasOutputPort = midiOutputPortMap.containsKey(deviceId);

        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  - bleDeviceMap: " + hasBleDevice);
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  - bleGattMap: " + hasBleGatt);
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  - midiDeviceMap: " + hasMidiDevice);
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  - midiInputPortMap: " + hasInputPort);
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  - midiOutputPortMap: " + hasOutputPort);

        // 如果设备已经不在任何map中，说明已经断开或不存在
        if (!hasBleDevice && !hasBleGatt && !hasMidiDevice) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "设备已断开或不存在，直接通知Unity断开完成");
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId + " mac=" + deviceMac + " → 直接通知Unity断开完成");

            // 通知Unity设备已断开
            if (callback != null) {
                final String mac = bleDeviceMap.containsKey(deviceId) ?
                    bleDeviceMap.get(deviceId).getMac() : deviceMac;
                final String name = bleDeviceMap.containsKey(deviceId) ?
                    (bleDeviceMap.get(deviceId).getName() != null ? bleDeviceMap.get(deviceId).getName().toLowerCase() : "") : "";
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "通知Unity设备已断开: BLE_OPEN_DEVICE = false");
                callback.connectCallBack(deviceId, BLE_OPEN_DEVICE, false, mac, name, -1, -1);
            }
        } else {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "设备仍在连接中，执行断开操作");

            // 如果是BLE设备，尝试断开
            if (hasBleDevice) {
                BleDevice bleDevice = bleDeviceMap.get(deviceId);
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "准备断开设备: " + bleDevice.getName());

                // 只有在设备仍然连接时才调用 disconnect
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "设备仍连接，调用 BleManager.disconnect()");
                    try {
                        BleManager.getInstance().disconnect(bleDevice);
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "BleManager.disconnect() 调用完成，等待 onDisConnected 回调...");

                        // 添加超时检查机制：5秒后检查onDisConnected是否触发
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 检查设备是否仍在map中（如果仍在，说明onDisConnected未触发）
                                if (bleDeviceMap.containsKey(deviceId)) {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "⚠️ 超时警告: onDisConnected 回调 5 秒内未触发，手动清理资源");

                                    // 手动清理资源
                                    cleanupDeviceResources(deviceId, deviceMac);
                                } else {
                                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ onDisConnected 回调已正常触发，设备已从 bleDeviceMap 中移除");
                                }
                            }
                        }, 5000);
                    } catch (Exception e) {
                        // If disconnect throws, cleanup runs immediately instead of waiting for
                        // the callback.
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✗ BleManager.disconnect() 调用失败", e);
                        // 失败时立即清理资源
                        cleanupDeviceResources(deviceId, deviceMac);
                    }
                } else {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "设备已断开，直接清理资源");
                    cleanupDeviceResources(deviceId, deviceMac);
                }
            } else {
                // 设备存在于其他map但不在 bleDeviceMap，手动清理资源
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "设备不在 bleDeviceMap 但存在于其他map中，手动清理资源");
                cleanupDeviceResources(deviceId, deviceMac);
            }
        }

        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== disconnectDevice 结束 =====");
    }
    /**
     * Ends a pending ping without a result: the callback is dropped rather than called, and the
     * timeout is removed from mainHandler.
     */
    private void cancelPendingPing(int deviceId) {
        if (pendingPingDeviceIds.remove(deviceId)) {
            Runnable timeoutRunnable = pingTimeoutRunnables.remove(deviceId);
            activePingCallbacks.remove(deviceId);
            if (timeoutRunnable != null && mainHandler != null) {
                mainHandler.removeCallbacks(timeoutRunnable);
            }
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper",
                    "" + deviceId);
        }
    }


    /**
     * 清理设备资源（手动触发时使用）
     * @param deviceId 设备ID
     * @param mac 设备MAC地址
     */
    private void cleanupDeviceResources(int deviceId, String mac) {
        // Tears down one id without waiting for any callback. In order, it cancels the pending
        // ping and notify task, closes the input port, detaches the receiver and closes the output
        // port, closes the MIDI device and GATT, clears leftover, diagnostic and FastBle entries,
        // and finally reports BLE_OPEN_DEVICE false. It does not call FastBle disconnect itself.
        // The name is read before bleDeviceMap is cleared and stays empty for USB devices.
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== cleanupDeviceResources 开始 =====");
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId + ", MAC=" + mac);

        // 检查设备状态
        boolean isBleDevice = bleDeviceMap.containsKey(deviceId);
        String deviceName = isBleDevice ? bleDeviceMap.get(deviceId).getName() : "";

        cancelPendingPing(deviceId);
        dualGattDeviceIds.remove(deviceId);
        if (mac != null) {
            Runnable pendingNotifyRunnable = pendingNotifyRunnableMap.remove(mac);
            if (pendingNotifyRunnable != null) {
                bleSetupHandler.removeCallbacks(pendingNotifyRunnable);
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[BLE连接] 已取消未执行的延迟notify注册任务 mac=" + mac);
            }
        }

        // 清理Input端口
        if (midiInputPortMap.containsKey(deviceId)) {
            try {
                midiInputPortMap.get(deviceId).close();
                midiInputPortMap.remove(deviceId);
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ MidiInputPort closed: " + deviceId);
            } catch (IOException e) {
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
            }
        }

        // 清理Output端口
        if (midiOutputPortMap.containsKey(deviceId)) {
            MidiOutputPort outputPort = midiOutputPortMap.get(deviceId);
            if (bleReceiverMap.containsKey(deviceId)) {
                try {
                    outputPort.disconnect(bleReceiverMap.get(deviceId));
                    bleReceiverMap.remove(deviceId);
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ bleReceiver disconnect: " + deviceId);
                } catch (Exception e) {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                }
            }
            try {
                outputPort.close();
                midiOutputPortMap.remove(deviceId);
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ MidiOutputPort closed: " + deviceId);
            } catch (Exception e) {
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
            }
        }

        // 清理MidiDevice
        if (midiDeviceMap.containsKey(deviceId)) {
            try {
                midiDeviceMap.get(deviceId).close();
                midiDeviceMap.remove(deviceId);
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ MidiDevice closed: " + deviceId);
            } catch (Exception e) {
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
            }
        }

        // 清理BluetoothGatt
        if (bleGattMap.containsKey(deviceId)) {
            BluetoothGatt gatt = bleGattMap.get(deviceId);
            // The GATT is disconnected and closed only when BLUETOOTH_CONNECT is granted, but its
            // entry is removed either way.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                gatt.disconnect();
                gatt.close();
            }
            bleGattMap.remove(deviceId);
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ BluetoothGatt closed: " + deviceId);
        }

        // 清理其他数据
        remainDataMap.remove(deviceId);
        statusProbeSentAtMs.remove(deviceId);
        statusProbeAttempts.remove(deviceId);
        bleDeviceMap.remove(deviceId);

        // 通知Unity
        if (callback != null) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "准备通知Unity设备已断开");
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  - deviceId: " + deviceId);
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  - processIndex: BLE_OPEN_DEVICE (" + BLE_OPEN_DEVICE + ")");
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  - success: false");
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "  - mac: " + mac);

            String nameLower = deviceName != null ? deviceName.toLowerCase() : "";
            callback.connectCallBack(deviceId, BLE_OPEN_DEVICE, false, mac, nameLower, -1, -1);
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ 已调用 callback.connectCallBack()");
        } else {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "⚠️ callback is null, 无法通知Unity");
        }

        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== cleanupDeviceResources 完成 =====");
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId);
    }


    /**
     * 关闭蓝牙后，清理所有 BLE MIDI 设备
     */
    public void clearAllBleMidiDevicesOnBluetoothOff() {
        // Tears down every Bluetooth MIDI device, working on a snapshot of ids so that removing
        // entries does not affect the iteration. For each device it first reports BLE_ADD_DEVICE
        // false. It then cancels the notify task, closes ports, the MIDI device and the GATT, and
        // finally disconnects FastBle if the link is still up. Only ids from bleDeviceMap are
        // visited, so USB devices are untouched.
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== clearAllBleMidiDevicesOnBluetoothOff: 开始清理所有 BLE MIDI 设备 =====");

        if (bleDeviceMap.isEmpty()) {
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "bleDeviceMap 为空，无需清理");
            return;
        }

        // 获取所有设备 ID 的快照（避免遍历时修改 map）
        List<Integer> deviceIdSnapshot = new ArrayList<>(bleDeviceMap.keySet());
        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceIdSnapshot.size() + "");

        // 遍历并清理每个设备
        for (Integer deviceId : deviceIdSnapshot) {
            BleDevice bleDevice = bleDeviceMap.get(deviceId);
            String deviceMac = bleDevice != null ? bleDevice.getMac() : "";

            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId + ", MAC: " + deviceMac);

            // 通知 Unity 设备已断开
            if (callback != null) {
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "");
                String deviceName = bleDevice != null ? bleDevice.getName() : "";
                if (deviceName == null) deviceName = "";
                // Reported under the add code with ports -1, the same shape that onDisConnected
                // uses.
                callback.connectCallBack(deviceId, BLE_ADD_DEVICE, false, deviceMac, deviceName.toLowerCase(), -1, -1);
            }

            if (!deviceMac.isEmpty()) {
                Runnable pendingNotifyRunnable = pendingNotifyRunnableMap.remove(deviceMac);
                if (pendingNotifyRunnable != null) {
                    bleSetupHandler.removeCallbacks(pendingNotifyRunnable);
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "[BLE连接] 已取消未执行的延迟notify注册任务 mac=" + deviceMac);
                }
            }

            // 关闭输入端口
            if (midiInputPortMap.containsKey(deviceId)) {
                try {
                    midiInputPortMap.get(deviceId).close();
                    midiInputPortMap.remove(deviceId);
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ MidiInputPort closed: " + deviceId);
                } catch (IOException e) {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                }
            }

            // 关闭输出端口
            if (midiOutputPortMap.containsKey(deviceId)) {
                MidiOutputPort outputPort = midiOutputPortMap.get(deviceId);

                // 先断开 BLE receiver
                if (bleReceiverMap.containsKey(deviceId)) {
                    try {
                        outputPort.disconnect(bleReceiverMap.get(deviceId));
                        bleReceiverMap.remove(deviceId);
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ bleReceiver disconnect: " + deviceId);
                    } catch (Exception e) {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                    }
                }

                try {
                    outputPort.close();
                    midiOutputPortMap.remove(deviceId);
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ MidiOutputPort closed: " + deviceId);
                } catch (Exception e) {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                }
            }

            // 关闭 MidiDevice
            if (midiDeviceMap.containsKey(deviceId)) {
                try {
                    midiDeviceMap.get(deviceId).close();
                    midiDeviceMap.remove(deviceId);
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ MidiDevice closed: " + deviceId);
                } catch (Exception e) {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                }
            }

            // 关闭 BluetoothGatt
            if (bleGattMap.containsKey(deviceId)) {
                BluetoothGatt gatt = bleGattMap.get(deviceId);
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    gatt.disconnect();
                    gatt.close();
                }
                bleGattMap.remove(deviceId);
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "✓ BluetoothGatt closed: " + deviceId);
            }

            // 断开 BLE 连接（在关闭 GATT 之后）
            if (bleDeviceMap.containsKey(deviceId)) {
                BleDevice currentBleDevice = bleDeviceMap.get(deviceId);
                // 只有在设备仍然连接时才调用 disconnect
                if (BleManager.getInstance().isConnected(currentBleDevice)) {
                    try {
                        BleManager.getInstance().disconnect(currentBleDevice);
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId);
                    } catch (Exception e) {
                        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId, e);
                    }
                } else {
                    mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "设备已断开，跳过 BLE disconnect: " + deviceId);
                }
                // The FastBle entry is removed whether or not disconnect succeeded.
                bleDeviceMap.remove(deviceId);
                mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId);
            }

            // 清理其他数据
            remainDataMap.remove(deviceId);
            mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "" + deviceId);
        }

        mLog("", "musiccp_android_log_java:" + "MidiDeviceHelper", "===== clearAllBleMidiDevicesOnBluetoothOff: 清理完成 =====");
    }
}
