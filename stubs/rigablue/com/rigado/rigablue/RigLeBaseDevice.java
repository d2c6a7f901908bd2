// Stand-in for the BLE library com.rigado.rigablue, which can't be had: only what the app calls.
package com.rigado.rigablue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * A connected device: finds its services, turns on notifications and writes to it. What the
 * device answers reaches the observer through RigLeConnectionManager's GATT callback.
 */
public class RigLeBaseDevice {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothGatt gatt;
    IRigLeBaseDeviceObserver observer;

    RigLeBaseDevice(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    public void setObserver(IRigLeBaseDeviceObserver observer) {
        this.observer = observer;
    }

    /** Ends in discoveryDidComplete. */
    public void runDiscovery() {
        gatt.discoverServices();
    }

    public List<BluetoothGattService> getServiceList() {
        return gatt.getServices();
    }

    /** Turns notifications on or off here and, through its client configuration, on the device. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
        if (config != null) {
            config.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }
    }

    /** Ends in didWriteValue. */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }
}
