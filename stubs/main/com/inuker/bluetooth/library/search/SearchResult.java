// Stand-in: a small working replacement of BluetoothKit (com.inuker.bluetooth:library), which no
// registry this project reaches serves; written from this project's callers, only the members they
// use.
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for BluetoothKit's SearchResult, written from this project's callers: one device found
 * by a search step.
 */
public class SearchResult {
    private final BluetoothDevice device;
    /** The LE advertisement bytes; empty for a device found by classic discovery. */
    public final byte[] scanRecord;

    public SearchResult(BluetoothDevice device, byte[] scanRecord) {
        this.device = device;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }
}
