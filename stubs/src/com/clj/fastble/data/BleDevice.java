// Stand-in for the FastBLE SDK (com.clj.fastble): a scanned / connected device (called members only).
package com.clj.fastble.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final String name;
    private final String mac;
    private final int rssi;
    private final byte[] scanRecord;
    private BluetoothDevice device;

    public BleDevice(String name, String mac, int rssi, byte[] scanRecord) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * The platform's handle of this device. The Bluetooth stack learns its name from the
     * advertisement; under Robolectric (the host) that stack is the shadow, told here.
     */
    public synchronized BluetoothDevice getDevice() {
        if (device == null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            try {
                Object shadow = Class.forName("org.robolectric.shadow.api.Shadow")
                        .getMethod("extract", Object.class).invoke(null, device);
                shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
            } catch (ReflectiveOperationException | LinkageError e) {
                // not under Robolectric: the platform names the device itself
            }
        }
        return device;
    }
}
