// Stand-in: a small working replacement of FastBle (com.clj.fastble:FastBleLib), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package callback;

import exception.BleException;

/**
 * Stand-in for the BLE library's notify callback (FastBle-like), written from this project's
 * callers. bluetooth.BleManager calls every method on the main thread.
 */
public abstract class NotifyCallback {
    /** Notifications are enabled on the device (its CCCD descriptor was written). */
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** One notification's value. */
    public abstract void onCharacteristicChanged(byte[] data);
}
