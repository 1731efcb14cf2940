// Part of the FastBLE stand-in: the peripheral's side of a connection.
package com.telvovex.stubs.ble;

import java.util.UUID;

public interface BleLink {
    /** Sends a notification; dropped unless the central subscribed to the characteristic. */
    void notify(UUID service, UUID characteristic, byte[] value);

    /** The peripheral drops the link (reboot, power off). */
    void disconnect();
}
