// Stand-in for the BLE library com.rigado.rigablue, which can't be had: only what the app calls.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan.
 */
public class RigAvailableDeviceData {
    private final BluetoothDevice bluetoothDevice;

    RigAvailableDeviceData(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /** The device's address, as the device list shows it. */
    @Override
    public String toString() {
        return bluetoothDevice.getAddress();
    }
}
