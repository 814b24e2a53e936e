// Stand-in: a small working replacement of FastBle (com.clj.fastble:FastBleLib), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Stand-in for the BLE library's scan callback (FastBle-like), written from this project's
 * callers. bluetooth.BleManager calls every method on the main thread.
 */
public abstract class BleScanCallback {
    /** Called once when scan is called; false when no scan could be started. */
    public abstract void onScanStarted(boolean success);

    /** Called for every advertisement received, repeats included. */
    public abstract void onLeScan(BleDevice bleDevice);

    /** Called once per device, the first time it is seen in this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** Called when the scan time is up or the scan is cancelled, with each device seen once. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
