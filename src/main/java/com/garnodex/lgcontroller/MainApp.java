/*
 * Owns one Bluetooth LE link to a controller for the whole application. It scans for devices
 * advertising BASE_UUID, connects to the device picked through setDevice, finds the service's
 * write and notify characteristics, and then exchanges newline-terminated ASCII text commands.
 * Discovery, connection and GATT events arrive through the rigablue observer methods and are
 * passed on to the static listeners. callback and connectionCallbackStatus are called without a
 * null check, so they must be registered before events arrive. Notification fragments build up in
 * one StringBuilder until a complete status, setup or current reply is recognised and parsed into
 * the fields read by the getters.
 */
package com.garnodex.lgcontroller;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.rigado.rigablue.IRigLeBaseDeviceObserver;
import com.rigado.rigablue.IRigLeConnectionManagerObserver;
import com.rigado.rigablue.IRigLeDiscoveryManagerObserver;
import com.rigado.rigablue.RigAvailableDeviceData;
import com.rigado.rigablue.RigCoreBluetooth;
import com.rigado.rigablue.RigDeviceRequest;
import com.rigado.rigablue.RigLeBaseDevice;
import com.rigado.rigablue.RigLeConnectionManager;
import com.rigado.rigablue.RigLeDiscoveryManager;

import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MainApp extends Application implements IRigLeDiscoveryManagerObserver, IRigLeConnectionManagerObserver, IRigLeBaseDeviceObserver {

    /**
     * Both managers are library singletons shared across the process; onCreate registers this
     * object as the observer of each.
     */
    private static RigLeConnectionManager rleCM = RigLeConnectionManager.getInstance();
    private static RigLeDiscoveryManager rleDM = RigLeDiscoveryManager.getInstance();

    /**
     * Listeners are static, so a registration made through any instance lasts until it is
     * replaced; each register method overwrites the one before it rather than adding to a list.
     */
    static ICallback callback = null;
    static IConnectionCallback connectionCallback = null;
    static IConnectionCallback connectionCallbackStatus = null;
    static IServiceCallback serviceCallback = null;

    /**
     * These flags are set by the callbacks below and cleared together by resetDidWrite, so a
     * caller can reset, send a command, then poll until the matching flag turns true.
     */
    private boolean didWrite = false;
    private boolean didRefreshStatus = false;
    private boolean didRefreshSetup = false;
    private boolean didStartCurrent = false;
    private boolean isConnected = false;
    private boolean discoveryTimedOut = false;
    /**
     * fromDialog chooses which connection listener hears connect, fail and timeout results:
     * connectionCallback while this is true and that listener is registered,
     * connectionCallbackStatus otherwise. A reported connection loss sets it to false.
     */
    public boolean fromDialog = true;
    /**
     * While isExiting is true, didDisconnectDevice does not report connectionLost.
     */
    public boolean isExiting = false;
    /**
     * While fromReconnect is true a disconnect is not reported as connectionLost; every successful
     * connection sets it back to false.
     */
    private boolean fromReconnect = true;
    public boolean firstRun = false;

    private RigLeBaseDevice rleBD;
    private BluetoothGattService bgs;
    private BluetoothGattCharacteristic bgRead, bgWrite;
    private RigDeviceRequest rigDR;

    /**
     * These fields are filled only by parseStatus, parseSetup and parseCurrent and keep the Java
     * defaults (null, 0, 0.0 or the zero char) until a matching reply has been parsed.
     */
    private String serial, fwVersion, key, keyDate, curDate;
    private int charge, health, error, m1Cycles, m2Cycles, m1Time, m2Time, surgeWait;
    private float vLoaded, vUnloaded, m1Current, m2Current, maxCurrent, surgeLimit;
    private char m1Position, m2Position;

    /**
     * Type codes accepted by sendSetupValue; any other value makes it send nothing.
     */
    private final int ACTIVATE_MAX_CURRENT = 1;
    private final int ACTIVATE_SURGE_LIMIT = 2;
    private final int ACTIVATE_SURGE_WAIT = 3;

    /**
     * Receive buffer for notification fragments. didUpdateValue appends to it, and most command
     * methods replace it so that leftover text cannot join the next reply.
     */
    private StringBuilder output = new StringBuilder();

    private RigAvailableDeviceData rADD;
    private ArrayList<RigAvailableDeviceData> devices = new ArrayList<>();

    /**
     * touchHandler drives the repeating move loops and stopHandler schedules the delayed second
     * stop. Both bind to the main thread's looper, since the Application is created there.
     */
    private Handler touchHandler = new Handler();
    private Handler stopHandler = new Handler();

    public String deviceName;
    public String oldDevice;

    public Set<String> oldDevices = new HashSet<>();

    /**
     * The move commands are encoded once because they are resent every 64 ms while a button is
     * held.
     */
    private final byte[] fastUpData = "mv_fast_up\n".getBytes(Charset.forName("US-ASCII"));
    private final byte[] slowUpData = "mv_slow_up\n".getBytes(Charset.forName("US-ASCII"));
    private final byte[] slowDownData = "mv_slow_dn\n".getBytes(Charset.forName("US-ASCII"));
    private final byte[] fastDownData = "mv_fast_dn\n".getBytes(Charset.forName("US-ASCII"));
    /**
     * Used both as the scan filter in getDeviceRequest and to pick the service in
     * discoveryDidComplete; the write and notify characteristic UUIDs differ from it only in the
     * first group.
     */
    private final String BASE_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";

    public String getSerial() {
        return serial;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getKey() {
        return key;
    }

    public String getKeyDate() {
        return keyDate;
    }

    public int getCharge() {
        return charge;
    }

    public int getHealth() {
        return health;
    }

    public int getError() {
        return error;
    }

    public float getvLoaded() {
        return vLoaded;
    }

    public float getvUnloaded() {
        return vUnloaded;
    }

    public int getM1Cycles() {
        return m1Cycles;
    }

    public int getM2Cycles() {
        return m2Cycles;
    }

    public int getM1Time() {
        return m1Time;
    }

    public int getM2Time() {
        return m2Time;
    }

    public char getM1Position() {
        return m1Position;
    }

    public char getM2Position() {
        return m2Position;
    }

    public float getMaxCurrent() {
        return maxCurrent;
    }

    public float getSurgeLimit() {
        return surgeLimit;
    }

    public int getSurgeWait() {
        return surgeWait;
    }

    public String getCurDate() { return curDate; }

    public float getM1Current() {
        return m1Current;
    }

    public float getM2Current() {
        return m2Current;
    }

    public boolean getDidWrite() {
        return didWrite;
    }

    public boolean getDidRefreshStatus() {
        return didRefreshStatus;
    }

    public boolean getDidRefreshSetup() {
        return didRefreshSetup;
    }

    public boolean getDidStartCurrent() { return didStartCurrent; }

    public boolean getIsConnected() { return isConnected;}

    public void setReconnect(boolean recon) { this.fromReconnect = recon; }

    /**
     * Clears all four reply flags, not only didWrite; call it before sending a command whose
     * completion will be polled.
     */
    public void resetDidWrite() {
        didWrite = false;
        didRefreshStatus = false;
        didRefreshSetup = false;
        didStartCurrent = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Bluetooth core is initialised with this context before the managers get their
        // observers.
        RigCoreBluetooth.initialize(this);

        rleDM.setObserver(this);
        rleCM.setObserver(this);
    }

    public void startDiscoveringDevices() {
        rleDM.startDiscoverDevices(getDeviceRequest());
    }

    public void stopDiscoveringDevices() {
        rleDM.stopDiscoveringDevices();
    }

    /**
     * Built once and reused for every scan. It filters on BASE_UUID, has a timeout argument of
     * 20000 and this object as its observer.
     */
    private RigDeviceRequest getDeviceRequest() {
        if (rigDR == null) {
            String[] uuids = new String[]{BASE_UUID};

            rigDR = new RigDeviceRequest(uuids, 20000);
            rigDR.setObserver(this);
        }
        return rigDR;
    }

    /**
     * Abandons a pending connection attempt and forgets the chosen device; does nothing when no
     * device has been selected.
     */
    public void cancelConnection() {
        if(rADD != null) {
            rleCM.cancelConnection(rADD);
            rADD = null;
            rleBD = null;
        }
    }

    public ArrayList<RigAvailableDeviceData> getDevices() {
        return devices;
    }

    /**
     * After a timeout the scan has stopped, so the next call starts a new scan instead of reading
     * the list. Other calls replace devices with whatever list the discovery manager now returns.
     */
    public void refreshDevices() {
        if (discoveryTimedOut) {
            startDiscoveringDevices();
            discoveryTimedOut = false;
        } else {
            devices = rleDM.getDiscoveredDevices();
        }
    }

    public void clearDevices() {
        rleDM.clearAvailableDevices();
    }

    @Override
    public void bluetoothPowerStateChanged(boolean enabled) {
    }

    @Override
    public void bluetoothDoesNotSupported() {
    }

    @Override
    public void didDiscoverDevice(RigAvailableDeviceData deviceData) {
        // Takes the manager's full list instead of appending deviceData, then notifies callback.
        devices = rleDM.getDiscoveredDevices();
        callback.onDiscovery();
    }

    @Override
    public void discoveryDidTimeout() {
        callback.onDiscoveryTimeout();
        // Marks the timeout so that the next refreshDevices call restarts scanning.
        discoveryTimedOut = true;

    }

    public void setDevice(RigAvailableDeviceData device) {
        this.rADD = device;
    }

    public RigAvailableDeviceData getCurrentDevice() {
        return rADD;
    }

    /**
     * Connects to the device last passed to setDevice, with 16000 as the timeout argument. The
     * result arrives in didConnectDevice, deviceConnectionDidFail or deviceConnectionDidTimeout.
     */
    public void connect() {
        rleCM.connectDevice(rADD, 16000 );
    }

    /**
     * Acts only once a connection has completed, because rleBD is set in didConnectDevice; a
     * pending attempt is stopped through cancelConnection instead.
     */
    public void disconnect() {
        if(rleBD != null) {
            Log.d("MainApp", "Disconnecting");
            rleCM.disconnectDevice(rleBD);
            rADD = null;
            rleBD = null;
        }
    }

    @Override
    public void didConnectDevice(RigLeBaseDevice device) {
        isConnected = true;

        // Both branches clear fromReconnect, so a later drop is reported as connectionLost.
        if(fromDialog && connectionCallback != null) {
            connectionCallback.dismissOnConnect();
            setReconnect(false);
        } else {
            connectionCallbackStatus.dismissOnConnect();
            setReconnect(false);
        }

        callback.onConnect();
        // The device reference is stored only after the listeners have run. runDiscovery completes
        // later in discoveryDidComplete, which then tells the service listener.
        rleBD = device;
        rleBD.setObserver(this);
        rleBD.runDiscovery();

    }

    @Override
    public void didDisconnectDevice(BluetoothDevice bluetoothDevice) {
        isConnected = false;
        callback.onDisconnect();

        // Reports only drops that happen while not exiting and after a connection has cleared
        // fromReconnect. It then sets fromDialog to false, so later connect, fail and timeout
        // results go to connectionCallbackStatus.
        if(!isExiting && !fromReconnect) {
            connectionCallbackStatus.connectionLost();
            fromDialog = false;
        }
    }

    @Override
    public void deviceConnectionDidFail(RigAvailableDeviceData deviceData) {
        isConnected = false;

        // Uses the same routing as didConnectDevice but leaves fromReconnect unchanged, so a
        // failed attempt does not turn on connectionLost reports.
        if(fromDialog && connectionCallback != null) {
            connectionCallback.dismissOnFail();
        } else {
            connectionCallbackStatus.dismissOnFail();
        }
    }

    @Override
    public void deviceConnectionDidTimeout(RigAvailableDeviceData deviceData) {
        isConnected = false;

        if(fromDialog && connectionCallback != null) {
            connectionCallback.dismissOnTimeout();
        } else {
            connectionCallbackStatus.dismissOnTimeout();
        }
    }

    @Override
    public void discoveryDidComplete(RigLeBaseDevice device) {
        // Iterates rleBD, which didConnectDevice assigned before starting discovery, not the
        // device argument. For the matching service it turns on notifications for the read
        // characteristic, so replies reach didUpdateValue, and then asks for a first status
        // report.
        for (BluetoothGattService gattService : rleBD.getServiceList()) {

            if (gattService.getUuid().equals(UUID.fromString(BASE_UUID))) {
                bgs = gattService;
                bgWrite = gattService.getCharacteristic(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"));
                bgRead = bgs.getCharacteristic(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"));
                rleBD.setCharacteristicNotification(bgRead, true);
                // Request the initial status
                sendCommand();
            }
        }

        // Heard only now, once the characteristics above are assigned.
        if(serviceCallback != null) {
            serviceCallback.didDiscoverServices();
        }
    }

    @Override
    public void didWriteValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic) {
        // Set on every completed write, including each repeat of a move command; only
        // resetDidWrite clears it.
        didWrite = true;
    }

    @Override
    public void didUpdateNotifyState(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void didUpdateValue(RigLeBaseDevice device, BluetoothGattCharacteristic characteristic) {
        //Append to string builder
        output.append(new String(characteristic.getValue()));

        //Parse once a complete message has arrived
        String dataIn = output.toString();
        // One reply can arrive split across several packets, so the whole buffer is tested again
        // on each arrival. For example, packets "status\nver=1" and "\nend\n" are parsed only
        // after the second one. A status or setup reply is complete when it ends with "end" and a
        // newline. Any other buffer with a comma and a newline is taken as a current reading. The
        // buffer is not cleared after a status or setup parse, only by the next command.
        if(dataIn.startsWith("status") && dataIn.endsWith("end\n")) {
            parseStatus(dataIn);
        } else if(dataIn.startsWith("setup") && dataIn.endsWith("end\n")) {
            parseSetup(dataIn);
        } else if(dataIn.contains(",") && dataIn.contains("\n")) {
            parseCurrent(dataIn);
        }
    }

    /**
     * Requests a status report after emptying the buffer so that the reply is parsed alone; does
     * nothing before the write characteristic has been found.
     */
    public void sendCommand() {
        byte[] data = "send_status\n".getBytes(Charset.forName("US-ASCII"));
        output = new StringBuilder();
        if(rleBD != null) {
            if(bgWrite != null) {
                rleBD.writeCharacteristic(bgWrite, data);
            }
        }
    }

    /**
     * Requests the setup values, which arrive as a setup reply handled by parseSetup.
     */
    public void sendSetup() {
        byte[] data = "send_setup\n".getBytes(Charset.forName("US-ASCII"));
        output = new StringBuilder();
        if(bgWrite != null && rleBD != null) {
            rleBD.writeCharacteristic(bgWrite, data);
        }
    }

    /**
     * Formats the value as an ASCII assignment with at least three integer digits. For example,
     * type 1 with "12.25" becomes maxcur=012.3 because HALF_UP rounds 12.25 up, and type 3 with
     * "7" becomes swait=007. Values of 1000 or more simply get more digits. Text that is not a
     * number throws NumberFormatException. The receive buffer is not reset here.
     */
    public void sendSetupValue(int type, String value) {
        byte[] tempData = null;
        // The controller reads a dot and ASCII digits whatever the phone's locale.
        DecimalFormat df = new DecimalFormat("000.0", DecimalFormatSymbols.getInstance(Locale.US));
        DecimalFormat df3 = new DecimalFormat("000", DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.HALF_UP);

        switch (type) {
            case ACTIVATE_MAX_CURRENT:
                tempData = ("maxcur=" + df.format(Double.parseDouble(value)) + "\n").getBytes(Charset.forName("US-ASCII"));
                break;
            case ACTIVATE_SURGE_LIMIT:
                tempData = ("slimit=" + df.format(Double.parseDouble(value)) + "\n").getBytes(Charset.forName("US-ASCII"));
                break;
            case ACTIVATE_SURGE_WAIT:
                tempData = ("swait=" + df3.format(Integer.parseInt(value)) + "\n").getBytes(Charset.forName("US-ASCII"));
                break;
        }

        if(tempData != null) {
            if(rleBD != null) {
                if(bgWrite != null) {
                    rleBD.writeCharacteristic(bgWrite, tempData);
                }
            }
        }
    }

    /**
     * Requests current readings; the replies, lines holding a comma, are handed to parseCurrent.
     */
    public void startCurrent() {
        byte[] data = "start_current\n".getBytes(Charset.forName("US-ASCII"));
        output = new StringBuilder();
        if(bgWrite != null && rleBD != null) {
            rleBD.writeCharacteristic(bgWrite, data);
        }
    }

    public void stopCurrent() {
        byte[] data = "stop_current\n".getBytes(Charset.forName("US-ASCII"));
        output = new StringBuilder();
        if(bgWrite != null) {
            if(rleBD != null) {
                rleBD.writeCharacteristic(bgWrite, data);
            }
        }
    }

    // Code for movement loops
    private Runnable slowUpRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends one move command and posts itself again, so the command repeats every 64 ms
            // until removeCallbacks cancels it; the other three loops work the same way.
            rleBD.writeCharacteristic(bgWrite, slowUpData);
            touchHandler.postDelayed(this, 64);
        }
    };

    private Runnable fastUpRunnable = new Runnable() {
        @Override
        public void run() {
            rleBD.writeCharacteristic(bgWrite, fastUpData);
            touchHandler.postDelayed(this, 64);
        }
    };

    private Runnable slowDownRunnable = new Runnable() {
        @Override
        public void run() {
            rleBD.writeCharacteristic(bgWrite, slowDownData);
            touchHandler.postDelayed(this, 64);
        }
    };

    private Runnable fastDownRunnable = new Runnable() {
        @Override
        public void run() {
            rleBD.writeCharacteristic(bgWrite, fastDownData);
            touchHandler.postDelayed(this, 64);
        }
    };

    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopMove();
        }
    };

    /**
     * A press runs the loop at once. A release cancels it, sends mv_stop at once and sends it
     * again 64 ms later through stopHandler. Each press posts another repeating copy, and
     * removeCallbacks removes all pending copies when the button is released. The other move
     * methods follow the same pattern.
     */
    public void moveSlowUp(boolean press) {
        output = new StringBuilder();
        if (bgWrite != null) {
            if (rleBD != null) {
                if (press)
                    slowUpRunnable.run();
                else {
                    touchHandler.removeCallbacks(slowUpRunnable);
                    stopMove();
                    stopHandler.postDelayed(stopRunnable, 64);
                }
            }
        }
    }

    /**
     * Same press and release handling as moveSlowUp, with the fast up command.
     */
    public void moveFastUp(boolean press) {
        output = new StringBuilder();
        if (bgWrite != null) {
            if (rleBD != null) {
                if (press)
                    fastUpRunnable.run();
                else {
                    touchHandler.removeCallbacks(fastUpRunnable);
                    stopMove();
                    stopHandler.postDelayed(stopRunnable, 64);
                }
            }
        }
    }

    /**
     * Same press and release handling as moveSlowUp, with the slow down command.
     */
    public void moveSlowDown(boolean press) {
        output = new StringBuilder();
        if (bgWrite != null) {
            if (rleBD != null) {
                if (press)
                    slowDownRunnable.run();
                else {
                    touchHandler.removeCallbacks(slowDownRunnable);
                    stopMove();
                    stopHandler.postDelayed(stopRunnable, 64);
                }
            }
        }
    }

    /**
     * Same press and release handling as moveSlowUp, with the fast down command.
     */
    public void moveFastDown(boolean press) {
        output = new StringBuilder();
        if (bgWrite != null) {
            if (rleBD != null) {
                if (press)
                    fastDownRunnable.run();
                else {
                    touchHandler.removeCallbacks(fastDownRunnable);
                    stopMove();
                    stopHandler.postDelayed(stopRunnable, 64);
                }
            }
        }
    }

    /**
     * Writes mv_stop when connected; called directly on release and again through stopRunnable.
     */
    private void stopMove() {
        output = new StringBuilder();
        byte[] stopData = "mv_stop\n".getBytes(Charset.forName("US-ASCII"));

        if (bgWrite != null) {
            if (rleBD != null) {
                rleBD.writeCharacteristic(bgWrite, stopData);
            }
        }
    }

    /**
     * newKey is sent as given, encoded as US-ASCII, so any character outside ASCII is replaced by
     * the encoder's substitute byte.
     */
    public void updateKey(String newKey) {
        output = new StringBuilder();

        byte[] tempData = ("set_key=" + newKey + "\n").getBytes(Charset.forName("US-ASCII"));

        if(bgWrite != null) {
            if(rleBD != null) {
                rleBD.writeCharacteristic(bgWrite, tempData);
            }
        }
    }

    /**
     * Splits on LF or CRLF and reads each trimmed key=value line. Lines without "=", such as the
     * header and end lines, and unknown keys are skipped. Keys missing from the reply keep their
     * earlier values. For example, the line M1posn=U stores the char U.
     */
    public void parseStatus(String dataRcv) {
        String[] lines = dataRcv.split("\\r?\\n");
        String[] splitLine;

        for (String line : lines) {
            if (line.contains("=")) {
                splitLine = line.trim().split("=");
                switch (splitLine[0]) {
                    case "ver":
                        fwVersion = splitLine[1];
                        break;
                    case "ssn":
                        serial = splitLine[1];
                        break;
                    case "charge":
                        charge = Integer.parseInt(splitLine[1]);
                        break;
                    case "error":
                        error = Integer.parseInt(splitLine[1]);
                        break;
                    case "health":
                        health = Integer.parseInt(splitLine[1]);
                        break;
                    case "vloaded":
                        vLoaded = Float.parseFloat(splitLine[1]);
                        break;
                    case "vunloaded":
                        vUnloaded = Float.parseFloat(splitLine[1]);
                        break;
                    case "M1cycles":
                        m1Cycles = Integer.parseInt(splitLine[1]);
                        break;
                    case "M1time":
                        m1Time = Integer.parseInt(splitLine[1]);
                        break;
                    case "M2cycles":
                        m2Cycles = Integer.parseInt(splitLine[1]);
                        break;
                    case "M2time":
                        m2Time = Integer.parseInt(splitLine[1]);
                        break;
                    case "M1posn":
                        m1Position = splitLine[1].charAt(0);
                        break;
                    case "M2posn":
                        m2Position = splitLine[1].charAt(0);
                        break;
                    case "key":
                        key = splitLine[1];
                        break;
                    case "keydate":
                        keyDate = splitLine[1];
                        break;
                }
            }
        }
        didRefreshStatus = true;
        callback.onDataReceived();
    }

    /**
     * Uses the same line parsing as parseStatus for the setup keys. Apart from maxcur, these reply
     * keys differ from the command names that sendSetupValue writes.
     */
    public void parseSetup(String dataRcv) {
        String[] lines = dataRcv.split("\\r?\\n");
        String[] splitLine;

        for (String line : lines) {
            if (line.contains("=")) {
                splitLine = line.trim().split("=");
                switch (splitLine[0]) {
                    case "maxcur":
                        maxCurrent = Float.parseFloat(splitLine[1]);
                        break;
                    case "surge_limit":
                        surgeLimit = Float.parseFloat(splitLine[1]);
                        break;
                    case "surge_wait":
                        surgeWait = Integer.parseInt(splitLine[1]);
                        break;
                    case "curdate":
                        curDate = splitLine[1];
                        break;
                }
            }
        }
        didRefreshSetup = true;
        callback.onDataReceived();
    }

    /**
     * Reads only the first line, split on "=" and commas, and takes fields 1 and 2 as the two
     * currents; for example, "cur=1.5,2.0" gives 1.5 and 2.0. A shorter line is logged and keeps
     * the earlier values, yet the flag and callback still fire. A field that is not a number
     * throws NumberFormatException.
     */
    public void parseCurrent(String dataRcv) {
        String[] lines = dataRcv.split("\\r?\\n");
        String[] splitLine = lines[0].split("[=,]");
        try {
            m1Current = Float.parseFloat(splitLine[1]);
            m2Current = Float.parseFloat(splitLine[2]);
        } catch (ArrayIndexOutOfBoundsException aioobe)  {
            Log.e("Error","Array out of Bounds");
        }
        didStartCurrent = true;
        callback.onCurrentReceived();
        // Cleared here because no command comes before each reading; without this the next reading
        // would be appended to this one.
        output = new StringBuilder();
    }

    /**
     * Replaces the single shared listener that gets discovery, connection and data events.
     */
    public void registerCallback(ICallback mcall) {
        callback = mcall;
    }

    public void registerconnectionCallback(IConnectionCallback mccall) {
        connectionCallback = mccall;
    }

    public void registerconnectionCallbackStatus(IConnectionCallback mccall) {
        connectionCallbackStatus = mccall;
    }

    public void registerServiceCallback(IServiceCallback mscall) {
        serviceCallback = mscall;
    }
}
