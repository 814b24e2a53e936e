// Stand-in: a small working replacement of FastBle (com.clj.fastble:FastBleLib), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import callback.BleGattCallback;
import callback.BleScanCallback;
import callback.NotifyCallback;
import callback.WriteCallback;
import exception.BleException;

/**
 * Stand-in for the FastBle BLE manager, written from this project's callers: a small BLE central
 * over android.bluetooth. It scans for a fixed time, connects with service discovery, enables
 * notifications, writes characteristics and disconnects. Every callback runs on the main thread;
 * connection state is only touched there.
 */
public class BleManager {
    private static final String TAG = "BleManager";
    /** How long one scan runs before onScanFinished. */
    private static final long SCAN_TIME = 10000;
    /** Bytes a write packet holds with the default ATT MTU of 23. */
    private static final int PACKET_SIZE = 20;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleManager instance = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Connections here have no limit, unlike FastBle, which holds at most setMaxConnectCount
     * devices (7 by default).
     */
    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;
    private boolean logEnabled = false;
    private int reconnectCount = 0;
    private long reconnectInterval = 0;
    private int operateTimeout = 5000;

    private BluetoothLeScanner scanner;
    private BleScanCallback scanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            finishScan(true);
        }
    };

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(result.getDevice());
                }
            });
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanResult result : results) {
                        onDeviceFound(result.getDevice());
                    }
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishScan(true);
                }
            });
        }
    };

    private BleManager() {
    }

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.context = application;
    }

    public BleManager enableLog(boolean enable) {
        this.logEnabled = enable;
        return this;
    }

    /**
     * A connection attempt that fails is tried again up to count more times, intervalMillis
     * apart.
     */
    public BleManager setReConnectCount(int count, long intervalMillis) {
        this.reconnectCount = count;
        this.reconnectInterval = intervalMillis;
        return this;
    }

    /** Milliseconds a notify or write waits for the device's answer before it fails. */
    public BleManager setOperateTimeout(int timeoutMillis) {
        this.operateTimeout = timeoutMillis;
        return this;
    }

    /** Needs init first: asks the package manager for the BLE feature. */
    public boolean isSupportBle() {
        return getAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Runs r now when called on the main thread, otherwise posts it there. */
    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    // ---- scan ----

    /**
     * Scans for SCAN_TIME ms. onScanStarted(false) when Bluetooth is off or a scan is already
     * running; otherwise onScanStarted(true), then per device onLeScan/onScanning, then
     * onScanFinished with every device seen.
     */
    public void scan(BleScanCallback callback) {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner leScanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        scanner = leScanner;
        scanCallback = callback;
        scanResults.clear();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // Results are posted by leScanCallback, so they reach the caller after onScanStarted.
        leScanner.startScan(null, settings, leScanCallback);
        log("scan started");
        callback.onScanStarted(true);
        handler.postDelayed(scanTimeout, SCAN_TIME);
    }

    /** Stops a running scan early; onScanFinished reports what was found so far. */
    public void cancelScan() {
        finishScan(true);
    }

    private void onDeviceFound(BluetoothDevice device) {
        if (scanCallback == null) {
            return;
        }
        BleDevice bleDevice = new BleDevice(device);
        scanCallback.onLeScan(bleDevice);
        for (BleDevice known : scanResults) {
            if (known.getMac().equals(bleDevice.getMac())) {
                return;
            }
        }
        scanResults.add(bleDevice);
        scanCallback.onScanning(bleDevice);
    }

    private void finishScan(boolean report) {
        if (scanCallback == null) {
            return;
        }
        handler.removeCallbacks(scanTimeout);
        try {
            scanner.stopScan(leScanCallback);
        } catch (IllegalStateException e) {
            // Bluetooth was turned off during the scan; the scan has ended anyway.
            log("stopScan: " + e.getMessage());
        }
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        scanner = null;
        log("scan finished, " + scanResults.size() + " devices");
        if (report) {
            callback.onScanFinished(new ArrayList<>(scanResults));
        }
    }

    // ---- connections ----

    /**
     * Connects over LE and discovers the services. onStartConnect runs before this returns;
     * onConnectSuccess follows service discovery, onConnectFail a failed attempt (after
     * setReConnectCount's retries). A connection already held for the device is closed first.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        // This stub neither checks that Bluetooth is on nor returns anything, whereas FastBle's
        // connect returns the BluetoothGatt and reports onConnectFail at once when Bluetooth is
        // off.
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        callback.onStartConnect();
        connection.open();
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null && connection.connected;
    }

    /** The device's BluetoothGatt while a connection is held, otherwise null. */
    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null ? connection.gatt : null;
    }

    /**
     * Ends the device's connection. An established one reports onDisConnected(true, ...) when
     * the link is down; an attempt still in progress is dropped without a callback.
     */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.remove(bleDevice.getMac());
        if (connection == null) {
            return;
        }
        connection.activeDisconnect = true;
        if (connection.connected) {
            connection.gatt.disconnect();
        } else {
            connection.close();
        }
    }

    /** Stops any scan without reporting it and closes every connection without callbacks. */
    public void destroy() {
        finishScan(false);
        for (Connection connection : connections.values()) {
            connection.activeDisconnect = true;
            connection.close();
        }
        connections.clear();
    }

    /**
     * Enables notifications of characteristic: setCharacteristicNotification, then the CCCD
     * descriptor is written. Each later notification goes to callback.onCharacteristicChanged.
     */
    public void notify(final BleDevice bleDevice, BluetoothGattService service,
                       final BluetoothGattCharacteristic characteristic, String uuidNotify,
                       final NotifyCallback callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(bleDevice.getMac());
                if (connection == null || !connection.connected) {
                    callback.onNotifyFailure(new BleException("device not connected"));
                    return;
                }
                connection.enableNotify(characteristic, callback);
            }
        });
    }

    /**
     * Writes data to the characteristic, in 20-byte packets, each after the previous one's
     * onCharacteristicWrite. Writes to one device are queued and go out one after another. May be
     * called from any thread; on the main thread the write starts before this returns, so a
     * disconnect right after it still lets it go out first.
     */
    public void write(final BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                      byte[] data, final WriteCallback callback) {
        // A null data throws here, when WriteRequest reads its length, whereas FastBle reports
        // onWriteFailure for it.
        final WriteRequest request = new WriteRequest(UUID.fromString(serviceUuid),
                UUID.fromString(characteristicUuid), data, callback);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Connection connection = connections.get(bleDevice.getMac());
                if (connection == null || !connection.connected) {
                    callback.onWriteFailure(new BleException("device not connected"));
                    return;
                }
                connection.queueWrite(request);
            }
        });
    }

    /** One write call, split into packets. */
    private static class WriteRequest {
        final UUID service;
        final UUID characteristic;
        final List<byte[]> packets = new ArrayList<>();
        final WriteCallback callback;
        int next = 0;

        WriteRequest(UUID service, UUID characteristic, byte[] data, WriteCallback callback) {
            this.service = service;
            this.characteristic = characteristic;
            this.callback = callback;
            // The packet size is fixed at 20 here, while FastBle lets setSplitWriteNum change it.
            for (int i = 0; i < data.length; i += PACKET_SIZE) {
                packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
            }
            if (packets.isEmpty()) {
                packets.add(new byte[0]);
            }
        }
    }

    /**
     * One device's GATT link. The GATT callbacks post to the main thread, where all the state
     * below is read and written.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected = false;
        boolean activeDisconnect = false;
        boolean closed = false;
        int retriesLeft = reconnectCount;

        final Map<UUID, NotifyCallback> notifyCallbacks = new HashMap<>();
        NotifyCallback pendingNotify;
        UUID pendingNotifyUuid;
        final LinkedList<WriteRequest> writeQueue = new LinkedList<>();
        WriteRequest currentWrite;

        final Runnable notifyTimeout = new Runnable() {
            @Override
            public void run() {
                failNotify("notify timeout");
            }
        };

        final Runnable writeTimeout = new Runnable() {
            @Override
            public void run() {
                failWrite("write timeout");
            }
        };

        final Runnable retry = new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    open();
                }
            }
        };

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            log("connect " + device.getMac());
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
                    : device.getDevice().connectGatt(context, false, this);
            if (gatt == null) {
                connectFailed("connectGatt failed");
            }
        }

        /** Closes the gatt; no callback of this connection is called after this. */
        void close() {
            closed = true;
            handler.removeCallbacks(retry);
            handler.removeCallbacks(notifyTimeout);
            handler.removeCallbacks(writeTimeout);
            if (gatt != null) {
                gatt.close();
            }
        }

        private void connectFailed(String description) {
            if (gatt != null) {
                gatt.close();
            }
            if (retriesLeft > 0) {
                retriesLeft--;
                log("reconnect " + device.getMac() + ": " + description);
                handler.postDelayed(retry, reconnectInterval);
                return;
            }
            closed = true;
            if (connections.get(device.getMac()) == this) {
                connections.remove(device.getMac());
            }
            callback.onConnectFail(device, new BleException(description));
        }

        private void disconnected(int status) {
            connected = false;
            close();
            if (connections.get(device.getMac()) == this) {
                connections.remove(device.getMac());
            }
            failNotify("disconnected");
            failWrite("disconnected");
            for (WriteRequest request : writeQueue) {
                request.callback.onWriteFailure(new BleException("disconnected"));
            }
            writeQueue.clear();
            notifyCallbacks.clear();
            callback.onDisConnected(activeDisconnect, device, gatt, status);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (closed || g != gatt) {
                        return;
                    }
                    log("state " + device.getMac() + ": status " + status + ", state " + newState);
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            connectFailed("discoverServices failed");
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                            || status != BluetoothGatt.GATT_SUCCESS) {
                        if (connected) {
                            disconnected(status);
                        } else {
                            connectFailed("connection failed, gatt status " + status);
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (closed || g != gatt || connected) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        log("connected " + device.getMac());
                        callback.onConnectSuccess(device, gatt, status);
                    } else {
                        gatt.disconnect();
                        connectFailed("service discovery failed, gatt status " + status);
                    }
                }
            });
        }

        void enableNotify(BluetoothGattCharacteristic characteristic, NotifyCallback notifyCallback) {
            if (pendingNotify != null) {
                notifyCallback.onNotifyFailure(new BleException("another notify is in progress"));
                return;
            }
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                notifyCallback.onNotifyFailure(new BleException("setCharacteristicNotification failed"));
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                notifyCallback.onNotifyFailure(new BleException("characteristic has no CCCD descriptor"));
                return;
            }
            pendingNotify = notifyCallback;
            pendingNotifyUuid = characteristic.getUuid();
            notifyCallbacks.put(pendingNotifyUuid, notifyCallback);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            handler.postDelayed(notifyTimeout, operateTimeout);
            if (!gatt.writeDescriptor(descriptor)) {
                failNotify("writeDescriptor failed");
            }
        }

        private void failNotify(String description) {
            if (pendingNotify == null) {
                return;
            }
            handler.removeCallbacks(notifyTimeout);
            NotifyCallback notifyCallback = pendingNotify;
            pendingNotify = null;
            notifyCallbacks.remove(pendingNotifyUuid);
            notifyCallback.onNotifyFailure(new BleException(description));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor,
                                      final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (closed || pendingNotify == null
                            || !descriptor.getCharacteristic().getUuid().equals(pendingNotifyUuid)) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failNotify("descriptor write failed, gatt status " + status);
                        return;
                    }
                    handler.removeCallbacks(notifyTimeout);
                    NotifyCallback notifyCallback = pendingNotify;
                    pendingNotify = null;
                    notifyCallback.onNotifySuccess();
                }
            });
        }

        /** Android 13 and later call this one. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            deliverNotification(characteristic.getUuid(), value);
        }

        /** Android 12 and earlier call this one. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            deliverNotification(characteristic.getUuid(), characteristic.getValue());
        }

        private void deliverNotification(final UUID uuid, byte[] value) {
            // The characteristic's value may change before the main thread runs, so it is copied.
            final byte[] data = value == null ? new byte[0] : value.clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotifyCallback notifyCallback = closed ? null : notifyCallbacks.get(uuid);
                    if (notifyCallback != null) {
                        notifyCallback.onCharacteristicChanged(data);
                    }
                }
            });
        }

        void queueWrite(WriteRequest request) {
            writeQueue.add(request);
            if (currentWrite == null) {
                nextWrite();
            }
        }

        private void nextWrite() {
            currentWrite = writeQueue.poll();
            if (currentWrite != null) {
                writePacket();
            }
        }

        private void writePacket() {
            WriteRequest request = currentWrite;
            BluetoothGattService service = gatt.getService(request.service);
            BluetoothGattCharacteristic characteristic =
                    service != null ? service.getCharacteristic(request.characteristic) : null;
            if (characteristic == null) {
                failWrite("characteristic " + request.characteristic + " not found");
                return;
            }
            characteristic.setValue(request.packets.get(request.next));
            handler.postDelayed(writeTimeout, operateTimeout);
            if (!gatt.writeCharacteristic(characteristic)) {
                failWrite("writeCharacteristic failed");
            }
        }

        /** Fails the write in progress and goes on with the next queued one. */
        private void failWrite(String description) {
            if (currentWrite == null) {
                return;
            }
            handler.removeCallbacks(writeTimeout);
            WriteRequest request = currentWrite;
            currentWrite = null;
            request.callback.onWriteFailure(new BleException(description));
            if (!closed) {
                nextWrite();
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WriteRequest request = currentWrite;
                    if (closed || request == null || !characteristic.getUuid().equals(request.characteristic)) {
                        return;
                    }
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failWrite("write failed, gatt status " + status);
                        return;
                    }
                    handler.removeCallbacks(writeTimeout);
                    byte[] packet = request.packets.get(request.next);
                    request.next++;
                    request.callback.onWriteSuccess(request.next, request.packets.size(), packet);
                    if (currentWrite != request) {
                        return;
                    }
                    if (request.next < request.packets.size()) {
                        writePacket();
                    } else {
                        nextWrite();
                    }
                }
            });
        }
    }
}
