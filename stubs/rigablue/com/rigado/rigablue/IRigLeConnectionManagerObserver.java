// Stand-in for the BLE library com.rigado.rigablue, which can't be had: only what the app calls.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;

/**
 * Hears how a connection ends up: made, dropped or closed, refused, or not made in time.
 */
public interface IRigLeConnectionManagerObserver {
    void didConnectDevice(RigLeBaseDevice device);
    void didDisconnectDevice(BluetoothDevice device);
    void deviceConnectionDidFail(RigAvailableDeviceData device);
    void deviceConnectionDidTimeout(RigAvailableDeviceData device);
}
