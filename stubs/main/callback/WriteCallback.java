// Stand-in: a small working replacement of FastBle (com.clj.fastble:FastBleLib), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package callback;

import exception.BleException;

/**
 * Stand-in for the BLE library's write callback (FastBle-like), written from this project's
 * callers. bluetooth.BleManager calls every method on the main thread.
 */
public abstract class WriteCallback {
    /**
     * One packet was written: packet current of total (1-based), justWrite its bytes. Data longer
     * than one packet is written in 20-byte packets.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    /** The write failed; the packets after the failed one are not written. */
    public abstract void onWriteFailure(BleException exception);
}
