// Stand-in for the BLE library com.rigado.rigablue, which can't be had: only what the app calls.
package com.rigado.rigablue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Connects to found devices. A connection not made in time ends in deviceConnectionDidTimeout, a
 * refused one in deviceConnectionDidFail, and a link that drops or is closed in
 * didDisconnectDevice.
 */
public class RigLeConnectionManager {
    private static RigLeConnectionManager instance;

    private final Map<RigAvailableDeviceData, Connection> connections = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IRigLeConnectionManagerObserver observer;

    public static synchronized RigLeConnectionManager getInstance() {
        if (instance == null) {
            instance = new RigLeConnectionManager();
        }
        return instance;
    }

    public void setObserver(IRigLeConnectionManagerObserver observer) {
        this.observer = observer;
    }

    /** A device (as found by a scan) already connected or connecting keeps the connection it has. */
    public void connectDevice(RigAvailableDeviceData device, int timeout) {
        if (connections.containsKey(device)) {
            return;
        }
        Connection connection = new Connection(device);
        connections.put(device, connection);
        handler.postDelayed(connection, timeout);
        connection.gatt = device.getBluetoothDevice().connectGatt(RigCoreBluetooth.getContext(),
                false, connection, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnectDevice(RigLeBaseDevice device) {
        device.getGatt().disconnect();
    }

    /** Gives up a connection, made or not, without telling the observer. */
    public void cancelConnection(RigAvailableDeviceData device) {
        Connection connection = connections.remove(device);
        if (connection != null) {
            handler.removeCallbacks(connection);
            if (connection.gatt != null) {
                connection.gatt.disconnect();
                connection.gatt.close();
            }
        }
    }

    /** One connection's GATT events; run, it is the connection's timeout. */
    private class Connection extends BluetoothGattCallback implements Runnable {
        private final RigAvailableDeviceData data;
        private BluetoothGatt gatt;
        private RigLeBaseDevice device;

        Connection(RigAvailableDeviceData data) {
            this.data = data;
        }

        private boolean isCurrent() {
            return connections.get(data) == this;
        }

        @Override
        public void run() {
            connections.remove(data);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            observer.deviceConnectionDidTimeout(data);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (!isCurrent()) {
                return;
            }
            handler.removeCallbacks(this);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                device = new RigLeBaseDevice(gatt);
                observer.didConnectDevice(device);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                connections.remove(data);
                gatt.close();
                if (device != null) {
                    observer.didDisconnectDevice(gatt.getDevice());
                } else {
                    observer.deviceConnectionDidFail(data);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (device != null && device.observer != null && status == BluetoothGatt.GATT_SUCCESS) {
                device.observer.discoveryDidComplete(device);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (device != null && device.observer != null && status == BluetoothGatt.GATT_SUCCESS) {
                device.observer.didWriteValue(device, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (device != null && device.observer != null) {
                device.observer.didUpdateNotifyState(device, descriptor.getCharacteristic());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristic.setValue(value);
            if (device != null && device.observer != null) {
                device.observer.didUpdateValue(device, characteristic);
            }
        }
    }
}
