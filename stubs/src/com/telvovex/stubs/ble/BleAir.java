// Part of the FastBLE stand-in: the peripherals in radio range. With none put here, the default
// recorder card (configured by system properties, see RecorderCard) is in range.
package com.telvovex.stubs.ble;

import com.clj.fastble.BleManager;
import com.telvovex.stubs.card.RecorderCard;
import java.util.ArrayList;
import java.util.List;

public final class BleAir {
    private static final List<BlePeripheral> peripherals = new ArrayList<>();
    private static final List<BlePeripheral> advertising = new ArrayList<>();
    private static boolean configured;

    private BleAir() {
    }

    /** Puts [peripheral] in range and starts its advertising. */
    public static synchronized void add(BlePeripheral peripheral) {
        configured = true;
        peripherals.add(peripheral);
        setAdvertising(peripheral, true);
    }

    /** Takes every peripheral out of range (and drops their links). */
    public static void reset() {
        List<BlePeripheral> gone;
        synchronized (BleAir.class) {
            gone = new ArrayList<>(peripherals);
            peripherals.clear();
            advertising.clear();
            configured = true;
        }
        BleManager.getInstance().dropLinks(gone);
    }

    /** A peripheral starts or stops advertising (power, reboot); a running scan sees it appear. */
    public static void setAdvertising(BlePeripheral peripheral, boolean on) {
        synchronized (BleAir.class) {
            advertising.remove(peripheral);
            if (on) {
                advertising.add(peripheral);
            }
        }
        if (on) {
            BleManager.getInstance().onAdvertisement(peripheral);
        }
    }

    /** The peripherals advertising now. */
    public static synchronized List<BlePeripheral> advertising() {
        if (!configured) {
            add(RecorderCard.fromSystemProperties());
        }
        return new ArrayList<>(advertising);
    }

    /** Whether [peripheral] is advertising (so connectable). */
    public static synchronized boolean isAdvertising(BlePeripheral peripheral) {
        return advertising.contains(peripheral);
    }

    /** The peripheral in range with this address, advertising or not. */
    public static synchronized BlePeripheral find(String mac) {
        advertising();
        for (BlePeripheral p : peripherals) {
            if (p.getMac().equalsIgnoreCase(mac)) {
                return p;
            }
        }
        return null;
    }
}
