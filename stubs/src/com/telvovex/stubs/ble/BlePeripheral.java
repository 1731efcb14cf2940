// Part of the FastBLE stand-in: what a simulated peripheral (the recorder card) offers the radio.
package com.telvovex.stubs.ble;

import java.util.List;
import java.util.UUID;

public interface BlePeripheral {
    String getName();

    String getMac();

    int getRssi();

    /** Raw advertising data (AD structures). */
    byte[] getScanRecord();

    List<UUID> getAdvertisedServices();

    /** Whether the GATT table holds the characteristic with this property (BluetoothGattCharacteristic.PROPERTY_*). */
    boolean hasCharacteristic(UUID service, UUID characteristic, int property);

    /** A central connected; replies and link drops go through [link]. */
    void onConnected(BleLink link);

    /** The central wrote [value] to a characteristic. */
    void onWrite(UUID service, UUID characteristic, byte[] value);

    /** The central dropped the link. */
    void onDisconnected();
}
