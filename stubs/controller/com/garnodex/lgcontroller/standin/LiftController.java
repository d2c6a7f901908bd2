// Stand-in for the lift controller, a Bluetooth LE device that can't be had here. It plays the
// peripheral through Robolectric's Bluetooth shadows, for the tests and the start (README).
package com.garnodex.lgcontroller.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Advertises its service under its name, accepts, refuses or ignores a connection, offers the
 * command characteristic (write) and the reply characteristic (notify), and answers each command
 * from its own state, in notifications of at most 20 bytes.
 */
public class LiftController {
    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID COMMAND = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID REPLY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET = 20;
    private static final long CURRENT_PERIOD_MS = 250;

    /** How it meets a connection: accepts it, refuses it, or never answers. */
    public enum Link { ACCEPT, REFUSE, IGNORE }

    public Link link = Link.ACCEPT;
    /** False: it takes commands but sends no reply. */
    public boolean answers = true;
    /** How long it takes, once linked, to list its services. */
    public long discoveryMs = 0;

    public String version = "2.4.1";
    public String serial = "10203040";
    public String key = "Valid";
    public String keyDate = "00000000";
    public int charge = 85;
    public int health = 120;
    public int error = 0;
    public float vLoaded = 25.2f;
    public float vUnloaded = 26.8f;
    public float maxCurrent = 5.0f;
    public float surgeLimit = 12.5f;
    public int surgeWait = 30;
    public int m1Cycles = 40;
    public int m2Cycles = 40;
    /** Motor heights, 0 (bottom) to 100 (top). */
    public int m1Height = 50;
    public int m2Height = 50;

    /** Every command written to it, newline dropped, in order. */
    public final List<String> received = new ArrayList<>();

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable currentReading = this::sendCurrent;
    private long m1TimeMs = 3_600_000;
    private long m2TimeMs = 3_600_000;
    private boolean moving;
    private boolean subscribed;
    private boolean streaming;
    private int reading;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic reply;

    public LiftController(String name, String address) {
        device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Starts advertising: scans from now on see it, and so do the scans already running. */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        long lsb = SERVICE.getLeastSignificantBits();
        long msb = SERVICE.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            out.write((int) (lsb >>> (8 * i)));
        }
        for (int i = 0; i < 8; i++) {
            out.write((int) (msb >>> (8 * i)));
        }
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** Drops the link from its side, as when it is switched off or goes out of range. */
    public void drop() {
        stopCurrent();
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** True while a client holds a connection to it. */
    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        subscribed = false;
        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        reply = new BluetoothGattCharacteristic(REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        reply.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(reply);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(reply);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Peripheral());
        // A link is made or refused a moment after it is asked for, never inside the request.
        if (link == Link.ACCEPT) {
            handler.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        } else if (link == Link.REFUSE) {
            handler.post(() -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** The app's callback, seen from the device: each write reaches the controller first. */
    private class Peripheral extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                stopCurrent();
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.postDelayed(() -> app.onServicesDiscovered(gatt, status), discoveryMs);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String text = new String(characteristic.getValue(), StandardCharsets.US_ASCII);
            app.onCharacteristicWrite(gatt, characteristic, status);
            take(text.trim());
        }
    }

    private void take(String command) {
        received.add(command);
        if (command.startsWith("mv_")) {
            move(command);
        } else if (command.equals("send_status")) {
            send(status());
        } else if (command.equals("send_setup")) {
            send(setup());
        } else if (command.startsWith("maxcur=")) {
            maxCurrent = Float.parseFloat(command.substring(7));
        } else if (command.startsWith("slimit=")) {
            surgeLimit = Float.parseFloat(command.substring(7));
        } else if (command.startsWith("swait=")) {
            surgeWait = Integer.parseInt(command.substring(6));
        } else if (command.equals("start_current")) {
            streaming = true;
            handler.post(currentReading);
        } else if (command.equals("stop_current")) {
            stopCurrent();
        }
        // set_key is refused: the key and its date stay as they are.
    }

    /** Slow moves go 1 step of 100 a command, fast ones 5; a move after a stop is a new cycle. */
    private void move(String command) {
        if (command.equals("mv_stop")) {
            moving = false;
            return;
        }
        if (!moving) {
            m1Cycles++;
            m2Cycles++;
            moving = true;
        }
        int step = command.startsWith("mv_fast") ? 5 : 1;
        if (command.endsWith("_dn")) {
            step = -step;
        }
        m1Height = Math.max(0, Math.min(100, m1Height + step));
        m2Height = Math.max(0, Math.min(100, m2Height + step));
        m1TimeMs += 64;
        m2TimeMs += 64;
    }

    private static char position(int height) {
        return height == 0 ? 'B' : height == 100 ? 'T' : 'M';
    }

    private String status() {
        return "status\n"
                + "ver=" + version + "\n"
                + "ssn=" + serial + "\n"
                + "charge=" + charge + "\n"
                + "error=" + error + "\n"
                + "health=" + health + "\n"
                + "vloaded=" + String.format(Locale.US, "%.1f", vLoaded) + "\n"
                + "vunloaded=" + String.format(Locale.US, "%.1f", vUnloaded) + "\n"
                + "M1cycles=" + m1Cycles + "\n"
                + "M1time=" + m1TimeMs / 1000 + "\n"
                + "M2cycles=" + m2Cycles + "\n"
                + "M2time=" + m2TimeMs / 1000 + "\n"
                + "M1posn=" + position(m1Height) + "\n"
                + "M2posn=" + position(m2Height) + "\n"
                + "key=" + key + "\n"
                + "keydate=" + keyDate + "\n"
                + "end\n";
    }

    private String setup() {
        return "setup\n"
                + "maxcur=" + String.format(Locale.US, "%.1f", maxCurrent) + "\n"
                + "surge_limit=" + String.format(Locale.US, "%.1f", surgeLimit) + "\n"
                + "surge_wait=" + surgeWait + "\n"
                + "curdate=" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "\n"
                + "end\n";
    }

    /** Readings of both motors' current, one every 250 ms until stop_current. */
    private void sendCurrent() {
        if (!streaming) {
            return;
        }
        reading++;
        float m1 = 1.0f + (reading % 10) / 10f;
        float m2 = 1.5f + (reading % 5) / 10f;
        send(String.format(Locale.US, "current=%.2f,%.2f\n", m1, m2));
        handler.postDelayed(currentReading, CURRENT_PERIOD_MS);
    }

    private void stopCurrent() {
        streaming = false;
        handler.removeCallbacks(currentReading);
    }

    /** Sends a reply in packets of at most 20 bytes, each a notification of its own. */
    private void send(String text) {
        if (!answers) {
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int start = 0; start < bytes.length; start += PACKET) {
            byte[] packet = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + PACKET));
            handler.post(() -> {
                if (subscribed && isConnected()) {
                    reply.setValue(packet);
                    app.onCharacteristicChanged(gatt, reply, packet);
                }
            });
        }
    }
}
