/*
 * Turns a beacon scan hit into a classic DeviceInfo whose device is the default adapter's remote
 * device for that address, keeping name and checked state.
 */
package model;

import android.bluetooth.BluetoothAdapter;

import beacon.BeaconParser;

/**
 * A device found by the beacon search. It is a classic {@link DeviceInfo} for the same address,
 * so the chosen one is opened like any other picked device. The parsed scan record is taken for
 * the caller's log only and is not kept.
 */
public class BeaconDevice extends DeviceInfo {

    public BeaconDevice(boolean checked, BeaconParser beacon, String name, String address) {
        super(checked, address, name, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }
}
