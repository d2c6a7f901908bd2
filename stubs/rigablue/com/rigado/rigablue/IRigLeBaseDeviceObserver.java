// Stand-in for the BLE library com.rigado.rigablue, which can't be had: only what the app calls.
package com.rigado.rigablue;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Hears a connected device: its services found, a notification's bytes, notifications turned
 * on, and each write done.
 */
public interface IRigLeBaseDeviceObserver {
    void discoveryDidComplete(RigLeBaseDevice device);
    void didUpdateValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);
    void didUpdateNotifyState(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);
    void didWriteValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic);
}
