// Stand-in: a small working replacement of FastBle (com.clj.fastble:FastBleLib), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package callback;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;

import exception.BleException;

/**
 * Stand-in for the BLE library's connection callback (FastBle-like), written from this project's
 * callers. bluetooth.BleManager calls every method on the main thread.
 */
public abstract class BleGattCallback {
    /** Called from connect, before the connection is attempted. */
    public abstract void onStartConnect();

    /** The connection or its service discovery failed, after any reconnect attempts. */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** Connected and services discovered; gatt.getServices() is filled. */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * An established connection ended; isActiveDisConnected is true when BleManager.disconnect
     * asked for it.
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device,
                                        BluetoothGatt gatt, int status);
}
