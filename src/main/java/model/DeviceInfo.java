/*
 * Picker row model holding a scanned device in one of two forms. Each constructor fills exactly
 * one of device and bleDevice and leaves the other null, so a null check tells a classic device
 * from a BLE one.
 */
package model;

import android.bluetooth.BluetoothDevice;

import com.clj.fastble.data.BleDevice;

/**
 * A device found by a scan, as listed on a device picker: the classic {@link BluetoothDevice} or
 * the BLE {@link BleDevice} it was found as, and whether it is the checked row.
 */
public class DeviceInfo {
    /**
     * Mutable so the picker can move the check mark between rows.
     */
    public boolean checked;
    public String address;
    public String name;
    /** Set for classic (RFCOMM) devices. */
    public BluetoothDevice device;
    /** Set for BLE devices. */
    public BleDevice bleDevice;

    public DeviceInfo(boolean checked, String address, String name, BluetoothDevice device) {
        this.checked = checked;
        this.address = address;
        this.name = name;
        this.device = device;
    }

    public DeviceInfo(boolean checked, String address, String name, BleDevice bleDevice) {
        this.checked = checked;
        this.address = address;
        this.name = name;
        this.bleDevice = bleDevice;
    }
}
