// Stand-in for the BLE library com.rigado.rigablue, which can't be had: only what the app calls.
package com.rigado.rigablue;

/**
 * What to scan for: devices that advertise one of the service UUIDs, for timeout milliseconds.
 */
public class RigDeviceRequest {
    private final String[] uuidList;
    private final int timeout;
    private IRigLeDiscoveryManagerObserver observer;

    public RigDeviceRequest(String[] uuidList, int timeout) {
        this.uuidList = uuidList;
        this.timeout = timeout;
    }

    public void setObserver(IRigLeDiscoveryManagerObserver observer) {
        this.observer = observer;
    }

    String[] getUuidList() {
        return uuidList;
    }

    int getTimeout() {
        return timeout;
    }

    IRigLeDiscoveryManagerObserver getObserver() {
        return observer;
    }
}
