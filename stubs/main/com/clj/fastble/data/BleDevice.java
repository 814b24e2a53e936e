// Stand-in: a small working replacement of FastBle (com.clj.fastble:FastBleLib), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for FastBle's BleDevice, written from this project's callers: a device found by
 * bluetooth.BleManager's scan, wrapping the BluetoothDevice it stands for.
 */
public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The advertised name, or null when the device has none. */
    public String getName() {
        // With a null device this and getMac throw; FastBle's BleDevice returns null from both.
        return device.getName();
    }

    /** The device address, e.g. "00:11:22:33:44:55"; BleManager keys its connections by it. */
    public String getMac() {
        return device.getAddress();
    }
}
