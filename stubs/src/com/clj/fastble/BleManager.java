// Stand-in for the FastBLE SDK (com.clj.fastble): the members the device library calls, over the
// simulated radio of com.telvovex.stubs.ble (the recorder card). Callbacks arrive on the main
// looper, as FastBLE delivers them.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.telvovex.stubs.ble.BleAir;
import com.telvovex.stubs.ble.BleLink;
import com.telvovex.stubs.ble.BlePeripheral;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();

    private long connectOverTime = 10000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState scanState = BleScanState.STATE_IDLE;
    private BleScanCallback scanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = this::cancelScan;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** A fresh start of the app: no scan, no link. */
    public void init(Application app) {
        main().removeCallbacks(scanTimeout);
        scanState = BleScanState.STATE_IDLE;
        scanCallback = null;
        connections.clear();
    }

    public BleManager enableLog(boolean enable) {
        return this;
    }

    /**
     * The count and interval are ignored in this stub, so a failed connect is never retried,
     * unlike FastBLE, which reconnects up to the set count after the given interval.
     */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    /**
     * The split size is ignored in this stub: each write reaches the peripheral as one value
     * whatever its length, whereas FastBLE with split on sends it in packets of this many bytes.
     */
    public BleManager setSplitWriteNum(int num) {
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(BleScanCallback callback) {
        if (scanState == BleScanState.STATE_SCANNING) {
            post(() -> callback.onScanStarted(false));
            return;
        }
        scanState = BleScanState.STATE_SCANNING;
        scanCallback = callback;
        scanResults.clear();
        post(() -> callback.onScanStarted(true));
        for (BlePeripheral p : BleAir.advertising()) {
            onAdvertisement(p);
        }
        main().postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanState != BleScanState.STATE_SCANNING) {
            return;
        }
        main().removeCallbacks(scanTimeout);
        scanState = BleScanState.STATE_IDLE;
        BleScanCallback callback = scanCallback;
        List<BleDevice> found = new ArrayList<>(scanResults);
        scanCallback = null;
        post(() -> callback.onScanFinished(found));
    }

    /** An advertisement reaches the radio: a running scan reports each matching device once. */
    public void onAdvertisement(BlePeripheral p) {
        BleScanCallback callback = scanCallback;
        if (scanState != BleScanState.STATE_SCANNING || callback == null) {
            return;
        }
        UUID[] wanted = scanRule.getServiceUuids();
        if (wanted != null && !p.getAdvertisedServices().containsAll(Arrays.asList(wanted))) {
            return;
        }
        for (BleDevice d : scanResults) {
            if (d.getMac().equalsIgnoreCase(p.getMac())) {
                return;
            }
        }
        BleDevice device = deviceOf(p);
        scanResults.add(device);
        post(() -> {
            if (scanCallback == callback) {
                callback.onScanning(device);
            }
        });
    }

    public boolean isConnected(String mac) {
        return mac != null && connections.containsKey(mac.toUpperCase());
    }

    /**
     * Returns null in every case in this stub, unlike FastBLE, which returns the BluetoothGatt of
     * the attempt; results come only through the callback.
     */
    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BlePeripheral p = BleAir.find(mac);
        BleDevice device = p != null ? deviceOf(p) : new BleDevice(null, mac, 0, new byte[0]);
        callback.onStartConnect();
        if (p == null || !BleAir.isAdvertising(p)) {
            main().postDelayed(() -> callback.onConnectFail(device,
                    new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!")), connectOverTime);
            return null;
        }
        Connection c = new Connection(p, device, callback);
        connections.put(mac.toUpperCase(), c);
        post(() -> {
            if (connections.get(mac.toUpperCase()) == c) {
                p.onConnected(c);
                callback.onConnectSuccess(device, null, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return null;
    }

    public void disconnect(BleDevice device) {
        Connection c = device == null ? null : connections.remove(device.getMac().toUpperCase());
        if (c != null) {
            c.peripheral.onDisconnected();
            post(() -> c.gattCallback.onDisConnected(true, c.device, null, BluetoothGatt.GATT_SUCCESS));
        }
    }

    /** Links to peripherals that left the air drop, as when they go out of range. */
    public void dropLinks(List<BlePeripheral> gone) {
        for (Connection c : new ArrayList<>(connections.values())) {
            if (gone.contains(c.peripheral)) {
                c.disconnect();
            }
        }
    }

    public void notify(BleDevice device, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection c = connections.get(device.getMac().toUpperCase());
        UUID service = UUID.fromString(uuidService);
        UUID characteristic = UUID.fromString(uuidNotify);
        if (c == null || !c.peripheral.hasCharacteristic(service, characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
            post(() -> callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER,
                    "this characteristic not support notify!")));
            return;
        }
        c.notifyCallbacks.put(characteristic, callback);
        post(callback::onNotifySuccess);
    }

    public boolean removeNotifyCallback(BleDevice device, String uuidNotify) {
        Connection c = device == null ? null : connections.get(device.getMac().toUpperCase());
        return c != null && c.notifyCallbacks.remove(UUID.fromString(uuidNotify)) != null;
    }

    public void write(BleDevice device, String uuidService, String uuidWrite, byte[] data, boolean split,
                      BleWriteCallback callback) {
        Connection c = connections.get(device.getMac().toUpperCase());
        UUID service = UUID.fromString(uuidService);
        UUID characteristic = UUID.fromString(uuidWrite);
        if (data == null || c == null
                || !c.peripheral.hasCharacteristic(service, characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE)) {
            post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER,
                    "this characteristic not support write!")));
            return;
        }
        byte[] value = data.clone();
        post(() -> {
            if (connections.get(device.getMac().toUpperCase()) != c) {
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt closed"));
                return;
            }
            // One onWriteSuccess(1, 1, value) covers the whole value even when split is true,
            // whereas FastBLE reports each packet with its index and the total.
            callback.onWriteSuccess(1, 1, value);
            c.peripheral.onWrite(service, characteristic, value);
        });
    }

    private static BleDevice deviceOf(BlePeripheral p) {
        return new BleDevice(p.getName(), p.getMac(), p.getRssi(), p.getScanRecord());
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static void post(Runnable r) {
        main().post(r);
    }

    /** One link; the peripheral replies through it. */
    private final class Connection implements BleLink {
        final BlePeripheral peripheral;
        final BleDevice device;
        final BleGattCallback gattCallback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();

        Connection(BlePeripheral peripheral, BleDevice device, BleGattCallback gattCallback) {
            this.peripheral = peripheral;
            this.device = device;
            this.gattCallback = gattCallback;
        }

        @Override
        public void notify(UUID service, UUID characteristic, byte[] value) {
            BleNotifyCallback callback = notifyCallbacks.get(characteristic);
            if (callback != null) {
                byte[] copy = value.clone();
                post(() -> {
                    if (connections.get(device.getMac().toUpperCase()) == this) {
                        callback.onCharacteristicChanged(copy);
                    }
                });
            }
        }

        @Override
        public void disconnect() {
            if (connections.remove(device.getMac().toUpperCase(), this)) {
                post(() -> gattCallback.onDisConnected(false, device, null, 19));
            }
        }
    }
}
