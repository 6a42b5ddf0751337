/*
 * Checks, under Robolectric, how BLEHelper and PoputarActivity carry a BLE guitar and USB and BLE
 * MIDI devices from scan or attach through connect, data both ways and disconnect. Devices are
 * faked: inRange advertises a BluetoothDevice to the shadow scanner and gives it a GATT that
 * connects through the main looper, and MidiHost supplies the MIDI devices. What reaches the game
 * is read two ways, as BLEHelper's messages in Host.sent() and as a proxy MidiDeviceCallback that
 * records each call in order, and each test compares these with an exact list. Connects and
 * callbacks are posted to the main looper, so the tests run it with idle or await before checking.
 */
package com.gt.poputar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.gt.poputar.helper.BLEHelper;
import com.gt.poputar.helper.MidiDeviceCallback;
import com.gt.poputar.helper.MidiDeviceHelper;
import com.gt.poputar.example.MidiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BleGuitarAndMidiDeviceTest {

    /**
     * The guitar's MAC; it advertises as "poputar" and serves FFA0.
     */
    private static final String GUITAR = "AA:BB:CC:00:00:01";
    private static final String PIANO = "AA:BB:CC:00:00:05";
    /**
     * The BLE MIDI service UUID that the piano advertises, which lets it through a MIDI scan.
     */
    private static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    /**
     * Shadowed for permissions, system features and broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The guitar is scanned, connected, heard and written to; the adapter going off ends it. */
    @Test
    public void guitarIsScannedConnectedHeardAndWritten() {
        PoputarActivity activity = Host.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BLEHelper ble = BLEHelper.getBLEHelper();
        // The first check runs with the adapter off and reports stateCallBack 4, the same as the
        // off broadcast at the end; the second, after enabling, reports 5.
        ble.checkBle();
        adapter(true);
        ble.checkBle();
        // The phone is in range before the scan starts and never shows in the device list below.
        inRange("AA:BB:CC:00:00:02", "phone", -40, null);
        ble.scanBlePoputar();
        // The guitar appears while the scan runs, so the running scan callback gets it.
        BluetoothDevice guitar = inRange(GUITAR, "poputar", -60, null);
        ble.connect(GUITAR);
        idle();
        // The first GATT the shadow opened for the guitar.
        BluetoothGatt gatt = shadowOf(guitar).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic recv = gatt.getService(uuid("FFA0")).getCharacteristic(uuid("FFA3"));
        // A full 0x6F packet: bytes 3 and 4, 0x01 and 0x2C, make 300 big-endian, reported as
        // electricityCallBack 300.0.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, recv, new byte[]{0x6F, 0, 0, 1, 0x2C});
        // Too short, or not a 0x6F packet: dropped.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, recv, new byte[]{0x6F, 0, 0, 1});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, recv, new byte[]{0x70, 0, 0, 1, 0x2C});
        // Data goes out by writing characteristic DC86; both its value and the GATT's last write
        // must hold the bytes.
        ble.sendData(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, gatt.getService(uuid("FFA0")).getCharacteristic(uuid("DC86")).getValue());
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());

        // Adapter off, link lost and the off broadcast together yield connectCallBack false and
        // stateCallBack 4.
        adapter(false);
        shadowOf(gatt).notifyDisconnection(GUITAR);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        // Exact order: two states, the list with the guitar only, the connect, the reading from
        // the one good packet, then the disconnect and the off state.
        assertEquals(Arrays.asList("BLEHelper stateCallBack 4", "BLEHelper stateCallBack 5",
                "BLEHelper bleInfoCallBack [{\"name\":\"poputar\",\"mac\":\"" + GUITAR + "\",\"rssi\":-60,\"isConnected\":false}]",
                "BLEHelper connectCallBack true", "BLEHelper electricityCallBack 300.0",
                "BLEHelper connectCallBack false", "BLEHelper stateCallBack 4"), bleSent());
    }

    /**
     * USB MIDI devices through PoputarActivity: both reach the game as added and listed, the one with a
     * name is opened, plays to the game and hears it; a disconnect and unplugging are reported.
     */
    @Test
    public void usbMidiDevicesAddedListedOpenedPlayedAndRemoved() throws Exception {
        PoputarActivity activity = Host.start();
        // Installed before hasMidiService, so both of its answers are recorded.
        List<String> calls = callback(activity);
        // Without FEATURE_MIDI the answer is false; once the feature is set and MidiHost
        // installed, it is true.
        activity.hasMidiService();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        MidiHost midi = MidiHost.install();
        activity.hasMidiService();
        MidiDeviceHelper.getInstance().init(); // the activity ran it at start, without the MIDI feature
        // Device 7 has a name and device 8 none; both get a 17 call and an info call, but only 7
        // gets 18 after connectCurrentDevice.
        midi.attachUsb(7, "PopuPiano");
        midi.attachUsb(8, null);
        idle();
        activity.connectCurrentDevice();
        idle();
        // Note-on 0x90 0x3C 0x64 reaches the callback as the signed bytes −112, 60, 100.
        midi.play(7, new byte[]{(byte) 0x90, 0x3C, 0x64});
        // Eight calls: two service answers, two 17 calls, two info calls, 7's 18 call and the
        // note.
        await(() -> calls.size() == 8);
        // Offset 1 and length 3 skip the leading 0, so device 7 receives 80 3C 00.
        activity.sendMsgToDevice(new byte[]{0, (byte) 0x80, 0x3C, 0}, 1, 3);
        await(() -> midi.received().contains("7 803C00"));
        // Device 7's name as the game uses it once opened: 0 0 where the added report had −1 −1.
        String usb = "Android USB MAC Null 7 0 0 partystudio(sam5704)";
        // The disconnect reports 2 false with an empty name; unplugging then reports 17 false.
        activity.disconnectDevice(7, usb);
        midi.detach(7);
        idle();
        assertEquals(Arrays.asList("hasMidiService[false]", "hasMidiService[true]",
                "connectCallBack[7, 17, true, Android USB MAC Null 7 -1 -1 partystudio(sam5704), partystudio(sam5704), -1, -1]",
                "connectCallBack[8, 17, true, Android USB MAC Null 8 -1 -1 partystudio(sam5704), partystudio(sam5704), -1, -1]",
                "midiDeviceInfoCallBack[7, 1, PopuPiano]", "midiDeviceInfoCallBack[8, 1, null]",
                "connectCallBack[7, 18, true, " + usb + ", partystudio(sam5704), 0, 0]",
                "midiReceiver[[-112, 60, 100], 7, 0, 0, 2, partystudio(sam5704), " + usb + "]",
                "connectCallBack[7, 2, false, " + usb + ", , -1, -1]",
                "connectCallBack[7, 17, false, " + usb + ", partystudio(sam5704), 0, 0]"), calls.subList(0, 10));
        // Exactly one message reached the device.
        assertEquals(Arrays.asList("7 803C00"), midi.received());
    }

    /**
     * A BLE MIDI device in single-GATT mode: only MIDI devices are scanned, one not scanned is refused,
     * the scanned one opens through the MIDI service, plays, hears the game, answers the ping and is
     * disconnected.
     */
    @Test
    public void bleMidiDeviceInSingleGattMode() throws Exception {
        PoputarActivity activity = Host.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        MidiHost midi = MidiHost.install();
        MidiDeviceHelper.getInstance().init();
        List<String> calls = callback(activity);
        BLEHelper.getBLEHelper().scanBleMidi();
        // An 18-byte advertisement: length 17, AD type 7 (complete list of 128-bit service UUIDs),
        // then the MIDI UUID little-endian, low 64 bits first.
        ByteBuffer adv = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(MIDI_SERVICE.getLeastSignificantBits()).putLong(MIDI_SERVICE.getMostSignificantBits());
        inRange(PIANO, "popupiano", -55, adv.array());
        // The guitar advertises no service, so the MIDI scan leaves it out and its connect is
        // refused with the first call, −1, 0, false.
        inRange(GUITAR, "poputar", -60, null);
        // From here the piano appears with id 20 in the MIDI calls.
        midi.bluetoothMidi(20, PIANO);
        // Single-GATT mode, set before either connect.
        activity.setDualGattCompatibilityMode(false);
        activity.connectBleDevice(GUITAR);
        activity.connectBleDevice(PIANO);
        idle();
        midi.play(20, new byte[]{(byte) 0x90, 0x3C, 0x64});
        // Four calls: the refusal, 1 true, 2 true and the note.
        await(() -> calls.size() == 4);
        activity.sendMsgToDevice(new byte[]{(byte) 0x80, 0x3C, 0}, 0, 3);
        await(() -> midi.received().contains("20 803C00"));
        // The device answers the ping with a seven-byte system-exclusive message, F0 … F7; await
        // looks for the success line naming device 20.
        activity.pingMidiDevice();
        midi.play(20, new byte[]{(byte) 0xF0, 0, 0x0A, 0, 0, 0, (byte) 0xF7});
        await(() -> Host.sent().stream().anyMatch(m -> m.endsWith("deviceId=20 name=popupiano success=true")));
        // A disconnect from the game reports 2 false.
        activity.disconnectDevice(20, PIANO);
        idle();
        // Connected again, then gone: the system's removal reaches the game with the device's MAC.
        activity.connectBleDevice(PIANO);
        idle();
        midi.detach(20);
        idle();
        assertEquals(Arrays.asList("connectCallBack[-1, 0, false, " + GUITAR + ", , -1, -1]",
                "connectCallBack[20, 1, true, " + PIANO + ", popupiano, -1, -1]",
                "connectCallBack[20, 2, true, " + PIANO + ", popupiano, 0, 0]",
                "midiReceiver[[-112, 60, 100], 20, 0, 0, 1, popupiano, " + PIANO + "]",
                "connectCallBack[20, 2, false, " + PIANO + ", popupiano, -1, -1]",
                "connectCallBack[20, 1, true, " + PIANO + ", popupiano, -1, -1]",
                "connectCallBack[20, 2, true, " + PIANO + ", popupiano, 0, 0]",
                "connectCallBack[20, 1, false, " + PIANO + ", popupiano, 0, 0]"), calls);
        // Only one device list was sent, holding the piano alone.
        assertEquals(Arrays.asList("BLEHelper bleInfoCallBack [{\"name\":\"popupiano\",\"mac\":\"" + PIANO
                + "\",\"rssi\":-55,\"isConnected\":false}]"), bleSent());
    }

    /**
     * A second USB device plugged in while the first is open: connecting again opens the new one alone.
     * One disconnected while the send thread is between the two devices does not stop the sending.
     */
    @Test
    public void secondUsbDeviceOpensAloneAndSendingOutlastsADisconnect() throws Exception {
        PoputarActivity activity = Host.start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        MidiHost midi = MidiHost.install();
        MidiDeviceHelper.getInstance().init();
        List<String> calls = callback(activity);
        midi.attachUsb(7, "PopuPiano");
        activity.connectCurrentDevice();
        idle();
        // A second device plugged in while 7 is open; connecting again must not reopen 7, so 7 has
        // exactly one 18 call.
        midi.attachUsb(9, "PopuPiano");
        activity.connectCurrentDevice();
        idle();
        assertEquals(1, calls.stream().filter(c -> c.startsWith("connectCallBack[7, 18,")).count());
        synchronized (System.out) { // the send thread, past device 7, waits here to print its log line
            activity.sendMsgToDevice(new byte[]{(byte) 0x90, 0x3C, 0x40}, 0, 3);
            // Spins until this packet's log line is in Host.sent(), then disconnects device 9
            // while the send thread is held.
            while (Host.sent().stream().noneMatch(m -> m.endsWith("_发送分包的数据: [90 3c 40]"))) {
                Thread.sleep(1);
            }
            activity.disconnectDevice(9, "x");
        }
        // With the monitor released, a later send must still reach device 7.
        activity.sendMsgToDevice(new byte[]{(byte) 0x80, 0x3C, 0}, 0, 3);
        await(() -> midi.received().contains("7 803C00"));
    }

    /** The game's MidiDeviceCallback, recording each call. */
    private static List<String> callback(PoputarActivity activity) {
        // Written from callback threads while the test thread reads it; copy-on-write lets reads
        // run without locking.
        List<String> calls = new CopyOnWriteArrayList<>();
        activity.setCallback((MidiDeviceCallback) Proxy.newProxyInstance(MidiDeviceCallback.class.getClassLoader(),
                new Class<?>[]{MidiDeviceCallback.class}, (p, m, a) -> {
                    // Each call becomes its method name plus deepToString of its arguments, e.g.
                    // connectCallBack[7, 18, true, …]; null is returned for every method.
                    calls.add(m.getName() + Arrays.deepToString(a));
                    return null;
                }));
        return calls;
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, ten seconds, advancing the looper's clock each round.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    private void adapter(boolean on) {
        // Sets only the shadow adapter's enabled flag; tests send the state broadcast themselves.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(on);
    }

    /** A device advertising in range (a running scan hears it): its GATT serves FFA0 (FFA3 notifies, DC86 takes writes) and answers a connect. */
    private BluetoothDevice inRange(String mac, String name, int rssi, byte[] advertising) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setName(name);
        // Without advertising bytes the ScanResult has no scan record; its timestamp is 0.
        ScanResult result = new ScanResult(d, advertising == null ? null : ScanRecord.parseFromBytes(advertising), rssi, 0);
        // Stored for scans started later, and delivered at once to scans already running.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        for (ScanCallback running : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            running.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // A fresh service is built each time a GATT to this device connects.
        shadowOf(d).setGattConnectionInterceptor(g -> {
            BluetoothGattService s = new BluetoothGattService(uuid("FFA0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic recv = new BluetoothGattCharacteristic(uuid("FFA3"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            // 2902 is the client characteristic configuration descriptor, written to turn
            // notifications on.
            recv.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(recv);
            s.addCharacteristic(new BluetoothGattCharacteristic(uuid("DC86"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            shadowOf(g).addDiscoverableService(s);
            shadowOf(g).allowCharacteristicNotification(recv);
            // Posted, so the connection completes only when the test runs the main looper.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(g).notifyConnection(mac));
        });
        return d;
    }

    private static UUID uuid(String shortUuid) {
        // Places a 16-bit UUID into the Bluetooth base UUID, e.g. FFA0 →
        // 0000FFA0-0000-1000-8000-00805F9B34FB.
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805F9B34FB");
    }

    private static void idle() {
        // Runs tasks due now without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps whole messages, prefix included, in the order they were sent.
     */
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
