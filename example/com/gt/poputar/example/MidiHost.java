package com.gt.poputar.example;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

/**
 * Host stand-in for the console and the tests: the phone's MIDI service (Android's IMidiManager,
 * which Robolectric doesn't have) with the MIDI devices attached to the phone. It lists them, tells
 * the app's listeners when one is added or removed, and opens one as a device server whose ports
 * are Linux FIFOs carrying Android's port packets (a type byte, 1 for data, the MIDI bytes and an
 * 8-byte timestamp). What the app sends to a device is printed as "midi ID got HEX" and kept in
 * {@link #received()}; {@link #play} sends a device's MIDI bytes to the app.
 */
public final class MidiHost extends IMidiManager.Default {

    private final Map<Integer, MidiDeviceInfo> attached = new ConcurrentHashMap<>();
    private final Map<String, Integer> bluetoothMidi = new ConcurrentHashMap<>();
    private final Map<IBinder, Server> opened = new ConcurrentHashMap<>();
    private final List<IMidiDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();

    /** Installs a MIDI service with no device attached as the phone's. */
    public static MidiHost install() {
        MidiHost host = new MidiHost();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, host);
        return host;
    }

    /** A USB MIDI device is plugged in; a null name is a device that tells none. */
    public void attachUsb(int id, String name) throws RemoteException {
        add(info(MidiDeviceInfo.TYPE_USB, id, name, null));
    }

    /** The Bluetooth device with this MAC is a BLE MIDI device, which the service opens as device id. */
    public void bluetoothMidi(int id, String mac) {
        bluetoothMidi.put(mac, id);
    }

    /** The device is unplugged or gone: the listeners hear it and its ports close. */
    public void detach(int id) throws RemoteException {
        MidiDeviceInfo info = attached.remove(id);
        if (info == null) {
            return;
        }
        for (IMidiDeviceListener l : listeners) {
            l.onDeviceRemoved(info);
        }
        opened.values().removeIf(s -> s.info.getId() == id && s.close());
    }

    /** The open device plays MIDI bytes to the app. */
    public void play(int id, byte[] midi) throws IOException {
        for (Server s : opened.values()) {
            if (s.info.getId() == id && s.toApp != null) {
                s.toApp.write(ByteBuffer.allocate(midi.length + 9).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1)
                        .put(midi).putLong(System.nanoTime()).array());
                return;
            }
        }
        throw new IOException("MIDI device " + id + " is not open");
    }

    /** What the devices received, "ID HEX" a packet. */
    public List<String> received() {
        return received;
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        return attached.values().toArray(new MidiDeviceInfo[0]);
    }

    @Override
    public void registerListener(IBinder token, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder token, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        open(attached.get(info.getId()), callback);
    }

    /** As Android's Bluetooth MIDI service: a BLE MIDI device is connected, listed and opened; another isn't. */
    @Override
    public void openBluetoothDevice(IBinder token, BluetoothDevice device, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        Integer id = bluetoothMidi.get(device.getAddress());
        MidiDeviceInfo info = id == null ? null : info(MidiDeviceInfo.TYPE_BLUETOOTH, id, device.getName(), device);
        if (info != null) {
            add(info);
        }
        open(info, callback);
    }

    /** A Bluetooth MIDI device goes once its client closes it; a USB one stays attached. */
    @Override
    public void closeDevice(IBinder client, IBinder deviceToken) throws RemoteException {
        Server s = opened.remove(deviceToken);
        if (s != null) {
            s.close();
            if (s.info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
                detach(s.info.getId());
            }
        }
    }

    private static MidiDeviceInfo info(int type, int id, String name, BluetoothDevice device) {
        Bundle properties = new Bundle();
        if (name != null) {
            properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        }
        if (device != null) {
            properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, device);
        }
        String[] ports = {"MIDI"};
        return new MidiDeviceInfo(type, id, 1, 1, ports, ports, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    private void add(MidiDeviceInfo info) throws RemoteException {
        attached.put(info.getId(), info);
        for (IMidiDeviceListener l : listeners) {
            l.onDeviceAdded(info);
        }
    }

    private void open(MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        if (info == null) {
            callback.onDeviceOpened(null, null);
            return;
        }
        Binder token = new Binder();
        Server server = new Server(info);
        opened.put(token, server);
        callback.onDeviceOpened(server, token);
    }

    /** An open device: its input port reads what the app sends, its output port writes to the app. */
    private final class Server extends IMidiDeviceServer.Default {
        final MidiDeviceInfo info;
        final Binder binder = new Binder();
        final Map<IBinder, Closeable> ends = new ConcurrentHashMap<>();
        volatile FileOutputStream toApp;

        Server(MidiDeviceInfo info) {
            this.info = info;
        }

        @Override
        public FileDescriptor openInputPort(IBinder token, int port) {
            Fifo fifo = new Fifo();
            FileInputStream in = fifo.in;
            ends.put(token, in);
            new Thread(() -> {
                byte[] packet = new byte[1024];
                try {
                    for (int n; (n = in.read(packet)) > 0; ) {
                        if (packet[0] == 1 && n >= 9) {
                            StringBuilder hex = new StringBuilder();
                            for (int i = 1; i < n - 8; i++) {
                                hex.append(String.format("%02X", packet[i]));
                            }
                            received.add(info.getId() + " " + hex);
                            System.out.println("midi " + info.getId() + " got " + hex);
                        }
                    }
                } catch (IOException e) {
                    // the port was closed
                }
            }, "MIDI device " + info.getId()).start();
            return fifo.fd(fifo.out);
        }

        @Override
        public FileDescriptor openOutputPort(IBinder token, int port) {
            Fifo fifo = new Fifo();
            toApp = fifo.out;
            ends.put(token, toApp);
            return fifo.fd(fifo.in);
        }

        @Override
        public void closePort(IBinder token) {
            Closeable end = ends.remove(token);
            quietly(end);
        }

        @Override
        public void closeDevice() {
            close();
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            return info;
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        /** Closes the device's ends of its ports; true, so that it can be used in a removeIf. */
        boolean close() {
            for (Closeable end : new ArrayList<>(ends.values())) {
                quietly(end);
            }
            ends.clear();
            return true;
        }
    }

    /** A new FIFO, opened at both ends (opening one end waits for the other). */
    private static final class Fifo {
        final FileInputStream in;
        final FileOutputStream out;

        Fifo() {
            try {
                File path = new File(Files.createTempDirectory("midi").toFile(), "port");
                if (new ProcessBuilder("mkfifo", path.getPath()).start().waitFor() != 0) {
                    throw new IOException("mkfifo " + path);
                }
                FutureTask<FileInputStream> reader = new FutureTask<>(() -> new FileInputStream(path));
                new Thread(reader).start();
                out = new FileOutputStream(path);
                in = reader.get();
                path.delete();
                path.getParentFile().delete();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The end the app gets. */
        FileDescriptor fd(Object end) {
            try {
                return end == in ? in.getFD() : out.getFD();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static void quietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
