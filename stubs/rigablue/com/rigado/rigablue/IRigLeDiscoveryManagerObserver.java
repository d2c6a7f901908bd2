// Stand-in for the BLE library com.rigado.rigablue, which can't be had: only what the app calls.
package com.rigado.rigablue;

/**
 * Hears the scan: each new device, and the end of a scan that ran for the request's timeout.
 */
public interface IRigLeDiscoveryManagerObserver {
    void didDiscoverDevice(RigAvailableDeviceData device);
    void discoveryDidTimeout();
    void bluetoothPowerStateChanged(boolean enabled);
    void bluetoothDoesNotSupported();
}
