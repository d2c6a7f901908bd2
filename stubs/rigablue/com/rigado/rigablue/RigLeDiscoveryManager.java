// Stand-in for the BLE library com.rigado.rigablue, which can't be had: only what the app calls.
package com.rigado.rigablue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for the devices a request names and keeps each one found once. A scan runs for the
 * request's timeout unless it is stopped first.
 */
public class RigLeDiscoveryManager {
    private static RigLeDiscoveryManager instance;

    private final Map<String, RigAvailableDeviceData> devices = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IRigLeDiscoveryManagerObserver observer;
    private RigDeviceRequest request;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            if (!devices.containsKey(address)) {
                RigAvailableDeviceData device = new RigAvailableDeviceData(result.getDevice());
                devices.put(address, device);
                getObserver().didDiscoverDevice(device);
            }
        }
    };

    private final Runnable timeout = this::stopDiscoveringDevices;

    public static synchronized RigLeDiscoveryManager getInstance() {
        if (instance == null) {
            instance = new RigLeDiscoveryManager();
        }
        return instance;
    }

    public void setObserver(IRigLeDiscoveryManagerObserver observer) {
        this.observer = observer;
    }

    private IRigLeDiscoveryManagerObserver getObserver() {
        return request != null && request.getObserver() != null ? request.getObserver() : observer;
    }

    public void startDiscoverDevices(RigDeviceRequest request) {
        stopDiscoveringDevices();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        this.request = request;
        List<ScanFilter> filters = new ArrayList<>();
        for (String uuid : request.getUuidList()) {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(uuid)).build());
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner = adapter.getBluetoothLeScanner();
        handler.postDelayed(timeout, request.getTimeout());
        scanner.startScan(filters, settings, scanCallback);
    }

    /** A running scan, stopped here or by its timeout, ends with discoveryDidTimeout. */
    public void stopDiscoveringDevices() {
        handler.removeCallbacks(timeout);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
            getObserver().discoveryDidTimeout();
        }
    }

    /** A new list on each call, so a caller may clear the one it holds. */
    public ArrayList<RigAvailableDeviceData> getDiscoveredDevices() {
        return new ArrayList<>(devices.values());
    }

    public void clearAvailableDevices() {
        devices.clear();
    }
}
