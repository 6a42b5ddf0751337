package com.gt.poputar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Handler;
import android.os.Looper;

import com.gt.poputar.helper.BLEHelper;
import com.gt.poputar.helper.MidiDeviceCallback;
import com.gt.poputar.helper.MidiDeviceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleGuitarAndMidiDeviceTest {

    private static final String GUITAR = "AA:BB:CC:00:00:01";
    private static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private final Application app = RuntimeEnvironment.getApplication();

    /** The guitar is scanned, connected, heard and written to; the adapter going off ends it. */
    @Test
    public void guitarIsScannedConnectedHeardAndWritten() {
        PoputarActivity activity = Host.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BLEHelper ble = BLEHelper.getBLEHelper();
        ble.checkBle();
        adapter(true);
        ble.checkBle();
        inRange("AA:BB:CC:00:00:02", "phone", -40, null, true);
        ble.scanBlePoputar();
        BluetoothDevice guitar = inRange(GUITAR, "poputar", -60, null, true);
        ble.connect(GUITAR);
        idle();
        BluetoothGatt gatt = shadowOf(guitar).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic recv = gatt.getService(uuid("FFA0")).getCharacteristic(uuid("FFA3"));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, recv, new byte[]{0x6F, 0, 0, 1, 0x2C});
        // Too short, or not a 0x6F packet: dropped.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, recv, new byte[]{0x6F, 0, 0, 1});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, recv, new byte[]{0x70, 0, 0, 1, 0x2C});
        ble.sendData(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, gatt.getService(uuid("FFA0")).getCharacteristic(uuid("DC86")).getValue());
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());

        adapter(false);
        shadowOf(gatt).notifyDisconnection(GUITAR);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(Arrays.asList("BLEHelper stateCallBack 4", "BLEHelper stateCallBack 5",
                "BLEHelper bleInfoCallBack [{\"name\":\"poputar\",\"mac\":\"" + GUITAR + "\",\"rssi\":-60,\"isConnected\":false}]",
                "BLEHelper connectCallBack true", "BLEHelper electricityCallBack 300.0",
                "BLEHelper connectCallBack false", "BLEHelper stateCallBack 4"), bleSent());
    }

    /**
     * The MIDI scan keeps only devices advertising the MIDI service; a connect the device refuses is
     * retried 5 times and reported once; a write with nothing connected fails quietly.
     */
    @Test
    public void midiScanRuleAndRefusedConnect() {
        Host.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter(true);
        BLEHelper ble = BLEHelper.getBLEHelper();
        ByteBuffer adv = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(MIDI_SERVICE.getLeastSignificantBits()).putLong(MIDI_SERVICE.getMostSignificantBits());
        inRange(GUITAR, "poputar", -60, null, true);
        ble.scanBleMidi();
        BluetoothDevice piano = inRange("AA:BB:CC:00:00:05", "popupiano", -55, adv.array(), false);
        ble.sendData(new byte[]{1});
        ble.connect("AA:BB:CC:00:00:05");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(6, shadowOf(piano).getBluetoothGatts().size());
        assertEquals(Arrays.asList("BLEHelper bleInfoCallBack [{\"name\":\"popupiano\",\"mac\":\"AA:BB:CC:00:00:05\",\"rssi\":-55,\"isConnected\":false}]",
                "BLEHelper connectCallBack false"), bleSent());
    }

    /** The MIDI jobs Unity calls, with the phone's MIDI service present but no MIDI device attached. */
    @Test
    public void midiCallsReachTheCallback() {
        PoputarActivity activity = Host.start();
        List<String> calls = new ArrayList<>();
        activity.setCallback((MidiDeviceCallback) Proxy.newProxyInstance(MidiDeviceCallback.class.getClassLoader(),
                new Class<?>[]{MidiDeviceCallback.class}, (p, m, a) -> {
                    calls.add(m.getName() + Arrays.deepToString(a));
                    return null;
                }));
        assertFalse(activity.isAndroid13());
        activity.hasMidiService();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, (IMidiManager) Proxy.newProxyInstance(
                IMidiManager.class.getClassLoader(), new Class<?>[]{IMidiManager.class},
                (p, m, a) -> m.getReturnType() == MidiDeviceInfo[].class ? new MidiDeviceInfo[0] : null));
        activity.hasMidiService();
        MidiDeviceHelper.getInstance().init();
        activity.setDualGattCompatibilityMode(false);
        assertFalse(activity.isDualGattCompatibilityMode());
        activity.connectBleDevice("AA:BB:CC:00:00:09");
        activity.sendMsgToDevice(new byte[]{(byte) 0x90, 0x3C, 0x64}, 0, 3);
        activity.pingMidiDevice();
        activity.disconnectDevice(2, "AA:BB:CC:00:00:09");
        idle();
        assertEquals(Arrays.asList("hasMidiService[false]", "hasMidiService[true]",
                "connectCallBack[-1, 0, false, AA:BB:CC:00:00:09, , -1, -1]",
                "connectCallBack[2, 2, false, AA:BB:CC:00:00:09, , -1, -1]"), calls);
    }

    private void adapter(boolean on) {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
    }

    /** A device advertising in range (a running scan hears it): its GATT serves FFA0 (FFA3 notifies, DC86 takes writes) and answers or refuses a connect. */
    private BluetoothDevice inRange(String mac, String name, int rssi, byte[] advertising, boolean answers) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        ScanResult result = new ScanResult(d, advertising == null ? null : ScanRecord.parseFromBytes(advertising), rssi, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback running : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            running.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(d).setGattConnectionInterceptor(g -> {
            BluetoothGattService s = new BluetoothGattService(uuid("FFA0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic recv = new BluetoothGattCharacteristic(uuid("FFA3"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            recv.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(recv);
            s.addCharacteristic(new BluetoothGattCharacteristic(uuid("DC86"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            shadowOf(g).addDiscoverableService(s);
            shadowOf(g).allowCharacteristicNotification(recv);
            new Handler(Looper.getMainLooper()).post(answers ? () -> shadowOf(g).notifyConnection(mac)
                    : () -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
        });
        return d;
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805F9B34FB");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> bleSent() {
        List<String> ble = new ArrayList<>();
        for (String s : Host.sent()) {
            if (s.startsWith("BLEHelper ")) {
                ble.add(s);
            }
        }
        return ble;
    }
}
