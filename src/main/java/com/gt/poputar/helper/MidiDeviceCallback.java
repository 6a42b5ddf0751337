package com.gt.poputar.helper;

/**
 * What MidiDeviceHelper reports to the game. Unity hands an implementation in through
 * PoputarActivity.setCallback (an AndroidJavaProxy).
 */
public interface MidiDeviceCallback {

    /**
     * A device was added, opened, disconnected or failed to connect. processIndex says which step
     * (0x00 BLE connect, 0x01/0x11 BLE/USB added, 0x02/0x12 BLE/USB opened); deviceId is -1 when no
     * MIDI device was opened, and the port ids are -1 when not known.
     */
    void connectCallBack(int deviceId, int processIndex, boolean success, String mac, String name, int inputPortId, int outputPortId);

    /** Whether the phone has the MIDI feature. */
    void hasMidiService(boolean hasMidi);

    /** One MIDI device the system lists: its id, type (1 USB, 2 virtual, 3 Bluetooth) and name. */
    void midiDeviceInfoCallBack(int id, int type, String deviceModel);

    /** One MIDI message from a connected device, with where it came from. */
    void midiReceiver(byte[] data, int deviceId, int inputPortId, int outputPortId, int deviceType, String deviceName, String mac);
}
