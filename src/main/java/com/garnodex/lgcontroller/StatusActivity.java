/*
 * Shows the status values read from a connected controller and manages the Bluetooth connection
 * around them. onResume checks permissions, the Bluetooth adapter and location services, then
 * starts DiscoveryTask, which scans for five seconds and then either connects to the single or
 * previously saved device, lists several devices in DeviceDialog, or reports that none were found.
 * Connection and data events arrive through the ICallback and IConnectionCallback methods. These
 * switch the refresh button between its "connect" and "refresh" tags, enable or disable the
 * navigation buttons, and fill the status fields in setTextValues. Delayed connect, failure and
 * refresh-timeout runnables are posted to waitHandler and connectHandler, so clearing those
 * handlers cancels them. initViews rebuilds the whole layout, so the displayed texts, colors and
 * button states are copied into last* and was* fields that onConfigurationChanged writes back.
 */
package com.garnodex.lgcontroller;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rigado.rigablue.RigCoreBluetooth;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that registers itself with MainApp for both data callbacks and connection callbacks. It
 * keeps no connection of its own: connecting, sending commands and reading values all go through
 * mApp, and this class only reacts to the results.
 */
public class StatusActivity extends BaseActivity implements ICallback, IConnectionCallback{
    /**
     * Request code of requestFineLocation, apart from the Bluetooth request's. Its result needs no
     * branch: the resume that follows the request checks the permission again.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 103;
    /**
     * Request code for the fine and coarse location pair asked for by requestLocation.
     * onRequestPermissionsResult either continues to checkGPS or sends the user to the app's
     * settings.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 102;
    /**
     * Request code for the BLUETOOTH_CONNECT and BLUETOOTH_SCAN pair on API 31 and up. When both
     * are granted, the result handler goes on to the location request, so the permissions are
     * asked for in the order Bluetooth first, location second.
     */
    private static final int MY_PERMISSIONS_REQUEST_PERMISSIONS = 100;
    private static final int MY_PERMISSIONS_REQUEST_PERMISSIONS_LEGACY = 101;

    /**
     * Refresh task that is running now. A new one is created for each refresh because an AsyncTask
     * can execute only once, and the five-second runnable reads this field to cancel it.
     */
    private WaitTask waitTask;
    /**
     * Shared by the five-second refresh timeout and the twenty-second connection-failure check.
     * onConnect, dismissOnTimeout, dismissOnFail and DiscoveryTask clear every callback on it at
     * once, which cancels both kinds together.
     */
    private Handler waitHandler;
    /**
     * Non-cancelable dialog shown by WaitTask while a refresh command waits for its reply.
     */
    private AlertDialog waitDialog;
    /**
     * Last enabled state of each action button. onConfigurationChanged uses these to redraw the
     * buttons after initViews has replaced them.
     */
    private boolean wasSetUpEnabled = false;
    private boolean wasControlEnabled;
    private boolean wasUpdateEnabled;


    /**
     * Application object that holds the connection, the discovered device list and the latest
     * status values that this activity reads.
     */
    private MainApp mApp;

    private TextView statusDate;
    private TextView keyStatus;
    private TextView expDate;
    private TextView battery;
    private TextView battHealth;
    private TextView vLoaded;
    private TextView vUnloaded;

    private TextView fwVersion;
    private TextView sn;
    private TextView m1time;
    private TextView m2time;
    private TextView m1cycles;
    private TextView m2cycles;
    private TextView m1pos;
    private TextView m2pos;
    private TextView error;
    /**
     * Scratch values for setTextValues. time is the localized short date-time shown as the status
     * date.
     */
    LocalDateTime currentDateTime;
    DateTimeFormatter formatter;
    String time;
    Handler commandStopStatus = new Handler();
    private ImageButton controlButton;
    private ImageButton updateButton;
    private ImageButton setUpButton;
    private ImageButton refreshButton;
    /**
     * Set by the first onPause and never cleared. disableButtons uses it as the update button's
     * enabled state.
     */
    private boolean fromPause = false;
    /**
     * Set once onStop has run and exposed through getStopped. Nothing in this class resets it.
     */
    private boolean stopped = false;
    /**
     * Holds the delayed mApp.connect() call. It is public so that DiscoveryTask can replace it and
     * cancel its pending connect when the device list dialog takes over.
     */
    public Handler connectHandler;

    /**
     * "Refresh Successful" or "Refresh Failed" label. WaitTask shows it, and onResume and
     * onConnect hide it.
     */
    private TextView refreshText;
    private TextView expText;
    private TextView batteryText;
    private TextView battHealthText;
    private TextView errText;

    /**
     * Background layouts behind the expiry, battery, battery health and error rows. setTextValues
     * paints them green, yellow, orange or red.
     */
    private ConstraintLayout expLayout;
    private ConstraintLayout batteryLayout;
    private ConstraintLayout battHealthLayout;
    private ConstraintLayout errLayout;

    private AlertDialog commandErrorDialog;
    /**
     * Shown while a connection attempt is pending. The connect, failure, timeout and lost handlers
     * dismiss or cancel it.
     */
    private AlertDialog connectingDialog;
    /**
     * Shown for the length of a DiscoveryTask scan and dismissed in its onPostExecute or on a
     * discovery timeout.
     */
    private AlertDialog discoveryDialog;
    private DiscoveryTask discoveryTask;
    /**
     * Device chooser opened when a scan finds several devices and none of them is the saved one. A
     * null value means no chooser is open. This field decides which connect path the refresh
     * button takes, and onConnect and the failure handlers reset it to null.
     */
    private DeviceDialog deviceDialog;
    /**
     * "No devices found" dialog built by DiscoveryTask. dismissDialogs does not close it.
     */
    private AlertDialog notFoundDialog;
    private AlertDialog failDialog;
    private AlertDialog lostDialog;
    private AlertDialog timeoutDialog;


    /**
     * Set by onDiscovery when a scanned device's name equals the device ID saved in
     * MySharedPrefrences. oldDeviceIndex is that device's position in mApp.getDevices(). Both are
     * reset to false and 0 at the start of every onDiscovery.
     */
    boolean containsOldDevice = false;
    int oldDeviceIndex = 0;

    /**
     * Copies of the text views' contents, taken by saveState and written back by
     * onConfigurationChanged after initViews has inflated fresh views.
     */
    private String lastStatusDate;
    private String lastKeyStatus;
    private String lastExpDate;
    private String lastBattery;
    private String lastBattHealth;
    private String lastVLoaded;
    private String lastVUnloaded;

    private String lastFwVersion;
    private String lastSn;
    private String lastM1Time;
    private String lastM2Time;
    private String lastM1Cycles;
    private String lastM2Cycles;

    private String lastM1Pos;
    private String lastM2Pos;
    private String lastError;

    /**
     * Mirror of refreshButton's tag. View tags are lost when initViews rebuilds the layout, so
     * this copy carries the connect or refresh mode across the rebuild.
     */
    private String lastRefreshTag;

    /**
     * Background colors of the four rows as color ints. A value is null when saveState found no
     * background drawable, and onConfigurationChanged then leaves the layout's own background in
     * place.
     */
    private Integer lastExpDateBackgroundColor;
    private Integer lastBatteryBackgroundColor;
    private Integer lastBattHealthBackgroundColor;
    private Integer lastErrorBackgroundColor;

    /**
     * Text colors of the expiry, battery, battery health and error rows, read back with
     * getCurrentTextColor.
     */
    private Integer lastExpDateTextColor;
    private Integer lastBatteryTextColor;
    private Integer lastBattHealthTextColor;
    private Integer lastErrorTextColor;

    private boolean beforeLocationGranted;
    private boolean afterLocationGranted;

    boolean running = false;
    boolean statusComplete = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (MainApp) getApplication();

        // Registering here lets connection events reach the activity from creation onward.
        // onResume registers again, together with the data callback.
        mApp.registerconnectionCallbackStatus(this);

        // Clears the exiting flag that exit() sets on the way out, so a new instance starts in the
        // normal state.
        mApp.isExiting = false;

        waitHandler = new Handler();

        initViews();

        // The update button starts disabled and grey. It is enabled when the first status data
        // arrives in setTextValues, or through enableButtons when onResume is reached from the key
        // screen.
        updateButton.setEnabled(false);
        updateButton.setBackgroundResource(R.drawable.update_gray);
        wasUpdateEnabled = false;

        // Each of the three dialogs inflates its own copy of dialog_wait, because a view can
        // belong to only one parent at a time.
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_wait, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        TextView tv = dialogView.findViewById(R.id.dialog_text);
        tv.setText("Sending Command, Please Wait…");
        builder.setView(dialogView);

        waitDialog = builder.create();

        // The connecting dialog keeps the layout's default text, unlike the other two dialogs.
        View viewConnect = inflater.inflate(R.layout.dialog_wait, null);

        connectingDialog = new AlertDialog.Builder(this)
                .setView(viewConnect)
                .setCancelable(false)
                .create();

        AlertDialog.Builder discoveryBuilder = new AlertDialog.Builder(this);
        View view = inflater.inflate(R.layout.dialog_wait, null);

        TextView textView = view.findViewById(R.id.dialog_text);
        textView.setText("Searching for devices, Please Wait…");

        discoveryBuilder.setView(view);
        discoveryBuilder.setCancelable(false);

        discoveryDialog = discoveryBuilder.create();

        // Sets the default expiry row background for the orientation: white in landscape, light
        // gray in portrait. The saveState call below replaces the stored resource id with the
        // color int read back from the layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            expLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            lastExpDateBackgroundColor = R.color.white;
        } else {
            expLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));
            lastExpDateBackgroundColor = R.color.light_gray;
        }
        // Takes the first snapshot so that a configuration change before any data arrives restores
        // empty fields instead of null strings.
        saveState();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // The flag comes from the intent set by onNewIntent when this activity is brought back
        // from the key screen. In that case, if already connected, a status refresh is sent
        // instead of a new scan.
        boolean fromKey = getIntent().getBooleanExtra("fromKey", false);

        // Registered again on every resume so that callbacks go to this activity after it comes
        // back from other screens that may have registered themselves.
        mApp.registerCallback(this);
        mApp.registerconnectionCallbackStatus(this);


        // On API 31 and up, the Bluetooth runtime permissions are asked for first, and their grant
        // then leads to requestLocation. Below that, location is asked for directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions();
        } else {
            requestLocation();
        }

        // Closes any error dialog left over from before the pause, so that it does not stack on
        // the dialogs this resume may show.
        dismissDialogs();


        // Coming from the key screen while connected: the buttons are enabled and a status command
        // is sent, while WaitTask shows the wait dialog until the reply flag is set or five
        // seconds pass.
        if (fromKey) {
            if (mApp.getIsConnected()) {


                enableButtons();

                // WaitTask.onPreExecute runs during execute(), so the reply flag is reset before
                // sendCommand below can set it.
                waitTask = new WaitTask();
                waitTask.execute();

                mApp.sendCommand();


                // After five seconds, a task that is still polling is cancelled, which leads to
                // onCancelled and the "Refresh Failed" label. A task that has already finished is
                // left alone.
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (waitTask.getStatus() == AsyncTask.Status.RUNNING) {
                            waitTask.cancel(true);
                        }
                    }
                }, 5000);
            }
        } else {
            // API 23 and up goes through requestFineLocation. That method repeats the Bluetooth
            // checks below and also requires a location provider to be on before scanning.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestFineLocation();
            } else {
                // Before API 23 only the Bluetooth adapter is checked. With no adapter, or with
                // the adapter off, the only button closes the activity. Otherwise a scan starts.
                if (!mApp.getIsConnected()) {
                    disableButtons();

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if (bluetoothAdapter == null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle("Error")
                                .setMessage("Device does not support Bluetooth!")
                                .setCancelable(false)
                                .setPositiveButton("Exit",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                exitBluetooth();
                                            }
                                        })
                                .create();
                        alertDialog.show();
                    } else if (!bluetoothAdapter.isEnabled()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle("Error")
                                .setMessage("Bluetooth must be turned on in order for app to work!")
                                .setCancelable(false)
                                .setPositiveButton("Exit",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                exitBluetooth();
                                            }
                                        })
                                .create();
                        alertDialog.show();

                    } else {
                        // The scan runs only when the adapter exists and is enabled.
                        reconnectLiteGait();
                    }
                } else {
                    // Already connected: the refresh mode is shown so that a tap sends a status
                    // command instead of scanning.
                    enableButtons();

                    refreshButton.setTag("refresh");
                    lastRefreshTag = "refresh";
                    refreshButton.setBackgroundResource(R.drawable.refresh);
                }
            }
        }

        // Hidden on each resume, so an old refresh result does not stay on screen.
        refreshText.setVisibility(View.INVISIBLE);

    }

    /**
     * Starts a fresh five-second scan: the device list is emptied first so that DiscoveryTask only
     * sees devices found in this scan. This method is also the Retry and Reconnect action of the
     * error dialogs.
     */
    public void reconnectLiteGait() {
        mApp.clearDevices();
        discoveryTask = new DiscoveryTask(this);
        discoveryTask.execute();

        // The dialog is only shown while the activity is not finishing, since showing a dialog for
        // a finishing activity can fail. The scan itself runs either way.
        if (!isFinishing()) {
            discoveryDialog.show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks that the activity has been stopped, for callers of getStopped.
        stopped = true;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Recorded so that later disableButtons calls leave the update button enabled.
        fromPause = true;
    }

    @Override
    public void onBackPressed() {
        // Back disconnects and finishes through exit instead of just finishing the activity.
        exit();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume, which runs next, reads the "fromKey" extra
        // of the new intent and not the one the activity was created with.
        setIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);



        // initViews calls setContentView, which replaces every view and listener. All state is
        // then reapplied from the saved copies.
        initViews();

        statusDate.setText(lastStatusDate);
        keyStatus.setText(lastKeyStatus);
        expDate.setText(lastExpDate);
        battery.setText(lastBattery);
        battHealth.setText(lastBattHealth);
        vLoaded.setText(lastVLoaded);
        vUnloaded.setText(lastVUnloaded);
        fwVersion.setText(lastFwVersion);
        sn.setText(lastSn);
        m1time.setText(lastM1Time);
        m2time.setText(lastM2Time);
        m1cycles.setText(lastM1Cycles);
        m2cycles.setText(lastM2Cycles);
        m1pos.setText(lastM1Pos);
        m2pos.setText(lastM2Pos);

        error.setText(lastError);

        // The tag comes back from lastRefreshTag. initViews has already set the drawable from the
        // current connection state.
        refreshButton.setTag(lastRefreshTag);


        // A saved background that is not exactly the green, yellow or red color int is treated as
        // the plain default: it is replaced with the orientation's white or light gray. A status
        // color is kept. For example, after a rotation to landscape an uncolored row turns white,
        // while a red expiry row stays red.
        if (lastExpDateBackgroundColor != null) {
            if (lastExpDateBackgroundColor != ContextCompat.getColor(this, R.color.green) && lastExpDateBackgroundColor != ContextCompat.getColor(this, R.color.yellow) && lastExpDateBackgroundColor != ContextCompat.getColor(this, R.color.red)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    expLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
                    lastExpDateBackgroundColor = R.color.white;
                } else {
                    expLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));
                    lastExpDateBackgroundColor = R.color.light_gray;
                }
            } else {
                expLayout.setBackgroundColor(lastExpDateBackgroundColor);
            }
        }

        // Text colors are reapplied only when saveState has recorded them.
        if (lastExpDateTextColor != null) {
            expText.setTextColor(lastExpDateTextColor);
            expDate.setTextColor(lastExpDateTextColor);
        }

        if (lastBatteryBackgroundColor != null) {
            batteryLayout.setBackgroundColor(lastBatteryBackgroundColor);
        }

        if (lastBatteryTextColor != null) {
            batteryText.setTextColor(lastBatteryTextColor);
            battery.setTextColor(lastBatteryTextColor);
        }


        if (lastBattHealthBackgroundColor != null) {
            battHealthLayout.setBackgroundColor(lastBattHealthBackgroundColor);
        }


        if (lastBattHealthTextColor != null) {
            battHealthText.setTextColor(lastBattHealthTextColor);
            battHealth.setTextColor(lastBattHealthTextColor);
        }


        if (lastErrorBackgroundColor != null) {
            errLayout.setBackgroundColor(lastErrorBackgroundColor);
        }

        if (lastErrorTextColor != null) {
            errText.setTextColor(lastErrorTextColor);
            error.setTextColor(lastErrorTextColor);
        }


        // Each button gets back its saved enabled state and the matching normal or grey drawable,
        // because the fresh views inflated by initViews start with their XML defaults.
        controlButton.setEnabled(wasControlEnabled);
        if (wasControlEnabled) {
            controlButton.setBackgroundResource(R.drawable.adjust_height);
        } else {
            controlButton.setBackgroundResource(R.drawable.adjust_height_gray);
        }
        setUpButton.setEnabled(wasSetUpEnabled);
        if (wasSetUpEnabled) {
            setUpButton.setBackgroundResource(R.drawable.settings);
        } else {
            setUpButton.setBackgroundResource(R.drawable.settings_gray);
        }
        updateButton.setEnabled(wasUpdateEnabled);
        if (wasUpdateEnabled) {
            updateButton.setBackgroundResource(R.drawable.update);
        } else {
            updateButton.setBackgroundResource(R.drawable.update_gray);
        }


    }


    /**
     * Inflates activity_main, binds every view field and attaches the click listeners. It is
     * called from onCreate and from onConfigurationChanged, and each call replaces all references
     * held before it.
     */
    public void initViews() {

        setContentView(R.layout.activity_main);
        controlButton = findViewById(R.id.bt_height);
        refreshButton = findViewById(R.id.bt_refresh);
        setUpButton = findViewById(R.id.bt_settings);
        updateButton = findViewById(R.id.bt_update);
        expLayout = findViewById(R.id.exp_layout);
        batteryLayout = findViewById(R.id.battery_layout);
        battHealthLayout = findViewById(R.id.battery_health_layout);
        errLayout = findViewById(R.id.err_layout);

        statusDate = findViewById(R.id.status_date_value);
        keyStatus = findViewById(R.id.key_status_value);
        expDate = findViewById(R.id.exp_value);
        battery = findViewById(R.id.battery_value);
        battHealth = findViewById(R.id.battery_health_value);
        vLoaded = findViewById(R.id.battery_loaded_value);
        vUnloaded = findViewById(R.id.battery_unloaded_value);
        fwVersion = findViewById(R.id.firmware_value);
        sn = findViewById(R.id.serial_value);
        m1time = findViewById(R.id.m1_time_value);
        m2time = findViewById(R.id.m2_time_value);
        m1cycles = findViewById(R.id.m1_cycles_value);
        m2cycles = findViewById(R.id.m2_cycles_value);
        m1pos = findViewById(R.id.m1_pos_value);
        m2pos = findViewById(R.id.m2_pos_value);
        error = findViewById(R.id.err_value);
        refreshText = findViewById(R.id.refresh_text);
        expText = findViewById(R.id.exp_text);
        batteryText = findViewById(R.id.battery_text);
        battHealthText = findViewById(R.id.battery_health_text);
        errText = findViewById(R.id.err_text);

        // set up listeners
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoControlActivity();

            }
        });

        setUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSetupActivity();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoKeyActivity();

            }
        });

        // The refresh button's mode follows the live connection state: "connect" when not
        // connected, "refresh" when connected. Its click listener branches on this tag.
        if (!mApp.getIsConnected()) {
            refreshButton.setTag("connect");
            lastRefreshTag = "connect";
            refreshButton.setBackgroundResource(R.drawable.connect);
        } else {
            refreshButton.setTag("refresh");
            lastRefreshTag = "refresh";
            refreshButton.setBackgroundResource(R.drawable.refresh);

        }


        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In refresh mode, a tap sends a status command and waits up to five seconds for
                // the reply, exactly as in onResume's key-screen path.
                if (refreshButton.getTag().equals("refresh")) {


                    waitTask = new WaitTask();
                    waitTask.execute();

                    mApp.sendCommand();



                    waitHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (waitTask.getStatus() == AsyncTask.Status.RUNNING) {
                                waitTask.cancel(true);
                            }
                        }
                    }, 5000);
                } else {

                    // Connect mode only acts when the last scan left a usable choice: exactly one
                    // device, or the saved device among several. With no devices, or several
                    // without the saved one, the tap does nothing, and the user rescans through
                    // the error dialogs.
                    if (mApp.getDevices() == null || mApp.getDevices().isEmpty() || !(mApp.getDevices().size() == 1 || containsOldDevice)) {

                    } else {
                        connectingDialog.cancel();
                        // With no chooser open, the device is chosen here the same way as in
                        // DiscoveryTask.onPostExecute: the saved device when present, otherwise
                        // the only one.
                        if (deviceDialog == null) {
                            if (containsOldDevice) {
                                mApp.setDevice(mApp.getDevices().get(oldDeviceIndex));
                                mApp.stopDiscoveringDevices();
                            } else {
                                mApp.setDevice(mApp.getDevices().get(0));
                            }

                            // On API 31 and up, a missing scan or connect permission triggers a
                            // request with code 2 and stops the click. The device has been chosen,
                            // but nothing connects until another tap.
                            if ((ContextCompat.checkSelfPermission(StatusActivity.this,
                                    Manifest.permission.BLUETOOTH_SCAN)
                                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(StatusActivity.this,
                                    Manifest.permission.BLUETOOTH_CONNECT)
                                    != PackageManager.PERMISSION_GRANTED)
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                ActivityCompat.requestPermissions(StatusActivity.this,
                                        new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                                        2);
                                return;
                            } else {
                                // The chosen device's name becomes the current name. It is stored
                                // as the saved device ID only when none is saved yet, so the first
                                // device connected becomes the one later scans prefer.
                                mApp.deviceName = mApp.getCurrentDevice().getBluetoothDevice().getName();

                                if (mApp.oldDevice == null || mApp.oldDevice.isEmpty()) {
                                    mApp.oldDevice = mApp.deviceName;
                                }
                                if (MySharedPrefrences.getLiteGaitDeviceID(StatusActivity.this) == null || MySharedPrefrences.getLiteGaitDeviceID(StatusActivity.this).isEmpty()) {
                                    MySharedPrefrences.setLiteGaitDeviceID(StatusActivity.this, mApp.deviceName);
                                }


                                // Leftover error dialogs are closed before the connecting dialog
                                // is shown.
                                dismissDialogs();

                                if (!StatusActivity.this.isFinishing()) {
                                    connectingDialog.show();
                                }

                                // The connect call waits 4.5 seconds. A DiscoveryTask that opens
                                // the device chooser meanwhile clears connectHandler and stops it.
                                connectHandler = new Handler();
                                connectHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mApp.connect();
                                    }
                                }, 4500);


                                // Twenty seconds after the click, the attempt is declared failed
                                // unless onConnect has cleared waitHandler first. This deadline
                                // also covers the 4.5-second connect delay.
                                waitHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        dismissOnFailAfterWait();


                                    }
                                }, 20000);

                                // Tells MainApp a connection attempt is under way. onConnect sets
                                // it back to false.
                                mApp.setReconnect(true);
                            }
                        } else if (!mApp.getIsConnected()) {
                            connectingDialog.show();
                            mApp.connect();
                            waitHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectingDialog.dismiss();
                                }
                            }, 20000);

                            mApp.setReconnect(true);
                        }
                    }
                }

            }
        });


    }

    /**
     * Reports whether onStop has run at least once for this instance.
     */
    public boolean getStopped() {
        return stopped;
    }


    /**
     * Copies every displayed text, the row backgrounds and the text colors into the last* fields.
     * It must run after each change to the views, because onConfigurationChanged restores from
     * these fields only.
     */
    public void saveState() {
        lastStatusDate = statusDate.getText().toString();
        lastKeyStatus = keyStatus.getText().toString();
        lastExpDate = expDate.getText().toString();
        lastBattery = battery.getText().toString();
        lastBattHealth = battHealth.getText().toString();
        lastVLoaded = vLoaded.getText().toString();
        lastVUnloaded = vUnloaded.getText().toString();

        lastFwVersion = fwVersion.getText().toString();
        lastSn = sn.getText().toString();
        lastM1Time = m1time.getText().toString();
        lastM2Time = m2time.getText().toString();
        lastM1Cycles = m1cycles.getText().toString();
        lastM2Cycles = m2cycles.getText().toString();

        lastM1Pos = m1pos.getText().toString();
        lastM2Pos = m2pos.getText().toString();
        lastError = error.getText().toString();


        // The casts require each row's background to be a ColorDrawable or null.
        // setBackgroundColor, the only way this class colors the rows, produces a ColorDrawable.
        ColorDrawable backgroundCD = (ColorDrawable) expLayout.getBackground();
        if (backgroundCD != null) {
            lastExpDateBackgroundColor = backgroundCD.getColor(); // Get the color int
        } else {
            lastExpDateBackgroundColor = null;
        }

        // The expiry row's text color is read from its label. setTextValues always gives the label
        // and the value the same color, so one read covers both.
        lastExpDateTextColor = expText.getCurrentTextColor();


        ColorDrawable batteryCD = (ColorDrawable) batteryLayout.getBackground();
        if (batteryCD != null) {
            lastBatteryBackgroundColor = batteryCD.getColor(); // Get the color int
        } else {
            lastBatteryBackgroundColor = null;
        }

        lastBatteryTextColor = batteryText.getCurrentTextColor();

        ColorDrawable battHealthCD = (ColorDrawable) battHealthLayout.getBackground();
        if (battHealthCD != null) {
            lastBattHealthBackgroundColor = battHealthCD.getColor(); // Get the color int
        } else {
            lastBattHealthBackgroundColor = null;
        }

        lastBattHealthTextColor = battHealthText.getCurrentTextColor();

        ColorDrawable errorCD = (ColorDrawable) errLayout.getBackground();
        if (errorCD != null) {
            lastErrorBackgroundColor = errorCD.getColor(); // Get the color int
        } else {
            lastErrorBackgroundColor = null;
        }

        // Read from the error value instead of its label. Both are set together in setTextValues.
        lastErrorTextColor = error.getCurrentTextColor();
    }

    // goes to Control activity
    private void gotoControlActivity() {
        Intent controlActivity = new Intent(this, ControlActivity.class);
        startActivity(controlActivity);
    }

    // goes to Setup activity
    private void gotoSetupActivity() {
        Intent setupActivity = new Intent(this,SetupActivity.class);
        // Passes the expiry text exactly as displayed, in its localized short format or as "NONE"
        // or "Not Set".
        setupActivity.putExtra("exp_date", expDate.getText().toString());
        startActivity(setupActivity);
    }

    // goes to Key activity
    private void gotoKeyActivity() {
        Intent keyActivity = new Intent(this,KeyActivity.class);
        // Today's date in BASIC_ISO_DATE form, eight digits with year, month and day, is sent as
        // the "exp" extra together with the controller's serial number.
        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter basicIsoDate = DateTimeFormatter.BASIC_ISO_DATE;
        String basicDate = currentDate.format(basicIsoDate);

        keyActivity.putExtra("exp",basicDate);
        keyActivity.putExtra("serial",mApp.getSerial());
        startActivity(keyActivity);
    }

    private void exit() {
        // Stops scanning, flags the exit and disconnects before finishing. The disconnect is
        // logged, which the Bluetooth-error exit below does not do.
        mApp.stopDiscoveringDevices();
        mApp.isExiting = true;
        mApp.setReconnect(true);
        mApp.disconnect();


        Log.d("StatusActivity","Disconnecting on exit");
        finish();
    }

    private void exitBluetooth() {
        // Used by the Bluetooth-unavailable dialogs: it finishes without touching the connection,
        // since none can exist in that state.
        finish();
    }

    /**
     * Used on API 23 and up before scanning. If fine location is missing, it asks for it, after a
     * warning dialog when the system says a rationale should be shown. If it is granted and not
     * connected, it checks the Bluetooth adapter and location providers and then scans. If
     * connected, it only switches to refresh mode.
     */
    public void requestFineLocation() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The assignment stores the rationale answer in beforeLocationGranted and also decides
            // whether the warning dialog comes first.
            if (beforeLocationGranted = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("App must be able to access location in order to scan for Bluetooth Low Energy devices!")
                        .setCancelable(false)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(StatusActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                            }
                        })
                        .show();
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {
            //call to scan
            if (!mApp.getIsConnected()) {
                // Navigation is disabled and the button switches to connect mode before any check,
                // so a failed check leaves the screen in its disconnected state.
                disableButtons();

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter == null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle("Error")
                            .setMessage("Device does not support Bluetooth!")
                            .setCancelable(false)
                            .setPositiveButton("Exit",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            exitBluetooth();
                                        }
                                    })
                            .create();
                    alertDialog.show();
                } else if (!bluetoothAdapter.isEnabled()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle("Error")
                            .setMessage("Bluetooth must be turned on in order for app to work!")
                            .setCancelable(false)
                            .setPositiveButton("Exit",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            exitBluetooth();
                                        }
                                    })
                            .create();
                    alertDialog.show();

                } else {

                    boolean isGpsProviderEnabled;
                    boolean isNetworkProviderEnabled;

                    // Location service state is checked because the warning text states that
                    // scanning for low-energy devices needs location access. Either the GPS
                    // provider or the network provider being on is enough.
                    LocationManager lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

                    // Each provider check is wrapped separately, so an exception counts only that
                    // provider as off, and the other can still allow the scan.
                    try {
                        isGpsProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception e) {
                        Log.e("Error", "Exception retrieving GPS provider status!");
                        isGpsProviderEnabled = false;
                    }

                    try {
                        isNetworkProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception e) {
                        Log.e("Error", "Exception retrieving Network provider status!");
                        isNetworkProviderEnabled = false;
                    }

                    if (isGpsProviderEnabled || isNetworkProviderEnabled)
                    {
                        reconnectLiteGait();
                    }
                    else
                    {
                        // Both buttons finish the activity. The settings button first opens
                        // location settings, so the user comes back to a fresh start.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("Location Services must be turned on in order for app to work!");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Open Location Settings",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(i);
                                        finish();
                                    }
                                });

                        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.show();

                    }
                }
            } else {
                // Already connected: permission checks and scanning are skipped, and only the
                // button mode is restored.
                enableButtons();

                refreshButton.setTag("refresh");
                lastRefreshTag = "refresh";
                refreshButton.setBackgroundResource(R.drawable.refresh);
            }
        }
    }

    /**
     * Asks, in one request, for whichever of the two API 31 Bluetooth permissions are not yet
     * granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private void requestPermissions() {
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN});
    }

    /**
     * Asks for both location permissions. Only the ones not yet granted are requested.
     */
    public void requestLocation() {
        requestLocation(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    /**
     * Filters the given permissions down to the ones not yet granted. If any remain, they are
     * requested with MY_PERMISSIONS_REQUEST_LOCATION. If none remain, the grant is recorded and
     * location services are checked right away. Below API 23 it does nothing, since permissions
     * are granted at install time.
     */
    public void requestLocation(String[] permissions) {
        List<String> permissionsRequired = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int check = checkSelfPermission(permission);
                if (check != PackageManager.PERMISSION_GRANTED) {
                    permissionsRequired.add(permission);
                }
            }
            if (!permissionsRequired.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        permissionsRequired.toArray(new String[0]), MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                MySharedPrefrences.setLocationPermissionsGranted(this, true);
                checkGPS();
            }
        }
    }
    /**
     * When not connected and neither location provider is on, it offers to open location settings,
     * which also exits and disconnects, or to cancel. With a provider on, or when connected, it
     * shows nothing and leaves scanning to requestFineLocation.
     */
    private void checkGPS() {
        if (!mApp.getIsConnected()) {
            boolean isGpsProviderEnabled;
            boolean isNetworkProviderEnabled;

            LocationManager lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

            try {
                isGpsProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                Log.e("MainActivity", "Exception retrieving GPS provider status!");
                isGpsProviderEnabled = false;
            }

            try {
                isNetworkProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                Log.e("MainActivity", "Exception retrieving Network provider status!");
                isNetworkProviderEnabled = false;
            }

            if (isGpsProviderEnabled || isNetworkProviderEnabled)
            {

            }
            else
            {
                // This builder is the AndroidX AlertDialog, unlike the platform AlertDialog used
                // for the other dialogs here.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setMessage("Location Services must be turned on in order to connect to the LiteGait Controller!");
                builder.setCancelable(false);
                builder.setPositiveButton("Open Location Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(i);

                                exit();
                            }
                        });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        }
    }
    /**
     * Same filter as requestLocation(String[]), but under MY_PERMISSIONS_REQUEST_PERMISSIONS. When
     * everything is already granted it does nothing more, and the location step is not chained
     * from here.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private void requestPermissions(String[] permissions) {
        List<String> permissionsRequired = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int check = checkSelfPermission(permission);
                if (check != PackageManager.PERMISSION_GRANTED) {
                    permissionsRequired.add(permission);
                }
            }
            if (!permissionsRequired.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        permissionsRequired.toArray(new String[0]), MY_PERMISSIONS_REQUEST_PERMISSIONS);
            }
        }
    }

    /**
     * Only the location and Bluetooth request codes are handled. Other codes used in this class
     * fall through without any action.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Both location permissions must be granted. A denial opens the app's details settings
        // page and finishes the activity.
        if (MY_PERMISSIONS_REQUEST_LOCATION == requestCode) {
            PermissionsHelper permissionsHelper = new PermissionsHelper(permissions, grantResults);
            if (permissionsHelper.arePermissionsGranted(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Marks in MainApp that the first-run permission step is done, and stores the
                // grant in preferences before checking location services.
                mApp.firstRun = false;
                MySharedPrefrences.setLocationPermissionsGranted(this, true);
                checkGPS();
            } else {
                gotoSettings();
            }
        } else if (MY_PERMISSIONS_REQUEST_PERMISSIONS == requestCode) {
            PermissionsHelper permissionsHelper = new PermissionsHelper(permissions, grantResults);
            if (permissionsHelper.arePermissionsGranted(Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN)) {
                MySharedPrefrences.setBtPermissionsGranted(this, true);
                RigCoreBluetooth.initActivityContext(this);
                requestLocation();
            } else {
                gotoSettings();
            }
        }
    }

    /**
     * Opens this app's system settings page so that denied permissions can be granted by hand, and
     * finishes, since the screen cannot work without them.
     */
    private void gotoSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);

        finish();
    }

    /**
     * Connection established. Discovery is stopped, the chooser reference is dropped, and the
     * button moves to refresh mode. Clearing waitHandler removes the pending twenty-second failure
     * check, so no "Connection Failed" dialog follows a successful connect.
     */
    @Override
    public void onConnect() {

        statusComplete = false;
        deviceDialog = null;
        mApp.stopDiscoveringDevices();


        refreshButton.setTag("refresh");
        mApp.stopDiscoveringDevices();
        lastRefreshTag = "refresh";
        mApp.setReconnect(false);
        waitHandler.removeCallbacksAndMessages(null);


        // View changes are posted to the UI thread, whichever thread delivered this callback. The
        // tag and the fields above are set before that, right away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshButton.setBackgroundResource(R.drawable.refresh);
                refreshText.setVisibility(View.INVISIBLE);

                enableButtons();
            }
        });
    }

    /**
     * Moves the screen to connect mode: the tag is set right away, and the drawable and button
     * states are changed on the UI thread.
     */
    @Override
    public void onDisconnect() {

        refreshButton.setTag("connect");
        lastRefreshTag = "connect";

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                refreshButton.setBackgroundResource(R.drawable.connect);
                disableButtons();
            }
        });


    }

    /**
     * Called with the current scan results. It looks for a device whose name equals the saved
     * device ID and records the first match for DiscoveryTask and the refresh button's connect
     * path. When no ID is saved, nothing can match and containsOldDevice stays false.
     */
    @Override
    public void onDiscovery() {
        containsOldDevice = false;
        oldDeviceIndex = 0;
        // Device names can only be read with both Bluetooth permissions on API 31 and up. Without
        // them the permissions are requested with code 2 instead, and the match flags stay
        // cleared.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

            for (int i = 0; i < mApp.getDevices().size(); i++) {
                if (MySharedPrefrences.getLiteGaitDeviceID(StatusActivity.this) != null && !MySharedPrefrences.getLiteGaitDeviceID(StatusActivity.this).isEmpty() && mApp.getDevices().get(i).getBluetoothDevice().getName().equals(MySharedPrefrences.getLiteGaitDeviceID(StatusActivity.this))) {
                    containsOldDevice = true;
                    oldDeviceIndex = i;
                    break;
                }
            }

            // mApp.oldDevice takes the saved ID, or the current device name when no ID has been
            // saved.
            mApp.oldDevice = MySharedPrefrences.getLiteGaitDeviceID(StatusActivity.this);
            if (mApp.oldDevice == null || mApp.oldDevice.isEmpty()) {
                mApp.oldDevice = mApp.deviceName;
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                    2);
        }
    }

    /**
     * The scan ended by timeout: only the searching dialog is closed. DiscoveryTask still runs its
     * own result handling when its five-second wait ends.
     */
    @Override
    public void onDiscoveryTimeout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                discoveryDialog.dismiss();

            }
        });
    }


    /**
     * New status data from the controller. All fields are redrawn from mApp's current values.
     */
    @Override
    public void onDataReceived() {
        setTextValues();
    }

    /**
     * Redraws every status field from mApp on the UI thread and colors the expiry, battery,
     * battery health and error rows. It then enables the update button and saves the state for
     * configuration changes.
     */
    private void setTextValues() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentDateTime = LocalDateTime.now();
                formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.SHORT);
                time = currentDateTime.format(formatter);

                // The key date is an eight-digit basic ISO date string or one of the two special
                // strings checked below. Any other value makes LocalDate.parse throw
                // DateTimeParseException.
                String key_date = mApp.getKeyDate();


                // "00000000" is shown as NONE in green. "Not Set" is shown as such in red.
                if (key_date.equals("00000000")) {
                    expDate.setText("NONE");
                    expDate.setTextColor(Color.WHITE);
                    expText.setTextColor(Color.WHITE);
                    expLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.green));
                } else if (key_date.equals("Not Set")) {
                    expDate.setText("Not Set");
                    expDate.setTextColor(Color.WHITE);
                    expText.setTextColor(Color.WHITE);
                    expLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.red));
                } else {

                    LocalDate parsedDate = LocalDate.parse(key_date, DateTimeFormatter.BASIC_ISO_DATE);
                    DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
                    String formattedDate = parsedDate.format(formatter);
                    expDate.setText(formattedDate);

                    // Whole days from now until midnight at the start of the key date. Example at
                    // 10:00: a key date ten days ahead is 9 days 14 hours away, which gives 9, so
                    // the row is yellow. A key date of tomorrow is 14 hours away, which gives 0,
                    // so the row is red.
                    LocalDateTime endDateTime = parsedDate.atTime(0, 0);
                    long daysBetween = ChronoUnit.DAYS.between(currentDateTime, endDateTime);

                    // 0 or less is red, 1 through 14 is yellow, and 15 or more is green.
                    if (daysBetween <= 0) {
                        expDate.setTextColor(Color.WHITE);
                        expText.setTextColor(Color.WHITE);
                        expLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.red));
                    } else if (daysBetween > 0 && daysBetween <= 14) {
                        expDate.setTextColor(Color.BLACK);
                        expText.setTextColor(Color.BLACK);
                        expLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.yellow));
                    } else {
                        expDate.setTextColor(Color.WHITE);
                        expText.setTextColor(Color.WHITE);
                        expLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.green));
                    }
                }


                statusDate.setText(time);
                // Checked after the expiry coloring, so an "Uninitialized" or "Invalid" key, in
                // any letter case, overrides whatever color the date produced and turns the expiry
                // row red. Any other key text is shown unchanged.
                if (mApp.getKey().equalsIgnoreCase("Uninitialized")) {
                    keyStatus.setText("N.Init");
                    expDate.setTextColor(Color.WHITE);
                    expText.setTextColor(Color.WHITE);
                    expLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.red));
                } else if (mApp.getKey().equalsIgnoreCase("Invalid")) {
                    keyStatus.setText("Invalid");
                    expDate.setTextColor(Color.WHITE);
                    expText.setTextColor(Color.WHITE);
                    expLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.red));
                } else {
                    keyStatus.setText(mApp.getKey());
                }
                battery.setText(Integer.toString(mApp.getCharge()));
                // Charge thresholds: 40 or more is green, 20 to 39 is yellow with black text, and
                // below 20 is red. For example, 40 gives green, 39 gives yellow and 19 gives red.
                if (mApp.getCharge() >= 40) {
                    battery.setTextColor(Color.WHITE);
                    batteryText.setTextColor(Color.WHITE);
                    batteryLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.green));
                } else if (mApp.getCharge() < 40 && mApp.getCharge() >= 20) {
                    battery.setTextColor(Color.BLACK);
                    batteryText.setTextColor(Color.BLACK);
                    batteryLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.yellow));
                } else if (mApp.getCharge() < 20) {
                    battery.setTextColor(Color.WHITE);
                    batteryText.setTextColor(Color.WHITE);
                    batteryLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.red));
                }


                // Health thresholds, where lower is greener: up to 150 is green, 151 to 200 is
                // yellow, and above 200 is orange, with black text in the last two cases.
                battHealth.setText(Integer.toString(mApp.getHealth()));
                if (mApp.getHealth() <= 150) {
                    battHealth.setTextColor(Color.WHITE);
                    battHealthText.setTextColor(Color.WHITE);
                    battHealthLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.green));
                } else if (mApp.getHealth() > 150 && mApp.getHealth() <= 200) {
                    battHealth.setTextColor(Color.BLACK);
                    battHealthText.setTextColor(Color.BLACK);
                    battHealthLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.yellow));
                } else {
                    battHealth.setTextColor(Color.BLACK);
                    battHealthText.setTextColor(Color.BLACK);
                    battHealthLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.orange));
                }

                // The loaded and unloaded voltages are shown with Float.toString, without
                // rounding.
                vLoaded.setText(Float.toString(mApp.getvLoaded()));
                vUnloaded.setText(Float.toString(mApp.getvUnloaded()));
                fwVersion.setText(mApp.getFwVersion());
                sn.setText(mApp.getSerial());

                m1time.setText(Integer.toString(mApp.getM1Time()));
                m2time.setText(Integer.toString(mApp.getM2Time()));
                m1cycles.setText(Integer.toString(mApp.getM1Cycles()));
                m2cycles.setText(Integer.toString(mApp.getM2Cycles()));

                // 'T', 'M' and 'B' become Top, Middle and Bottom. Any other character leaves the
                // previous text in place.
                switch (mApp.getM1Position()) {
                    case 'T':
                        m1pos.setText("Top");
                        break;
                    case 'M':
                        m1pos.setText("Middle");
                        break;
                    case 'B':
                        m1pos.setText("Bottom");
                        break;
                    default:
                        break;
                }

                switch (mApp.getM2Position()) {
                    case 'T':
                        m2pos.setText("Top");
                        break;
                    case 'M':
                        m2pos.setText("Middle");
                        break;
                    case 'B':
                        m2pos.setText("Bottom");
                        break;
                    default:
                        break;
                }

                Log.d("Error Code", Integer.toString(mApp.getError()));


                // Error codes 0 to 4 map to a label. 0 is green and the rest are red. A code
                // outside that range keeps the previous text and colors, and it is still logged
                // above.
                switch (mApp.getError()) {
                    case 0:
                        error.setText("None");
                        errLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.green));
                        error.setTextColor(Color.WHITE);
                        errText.setTextColor(Color.WHITE);
                        break;
                    case 1:
                        error.setText("Motor 1");
                        errLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.red));
                        error.setTextColor(Color.WHITE);
                        errText.setTextColor(Color.WHITE);
                        break;
                    case 2:
                        error.setText("Motor 2");
                        errLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.red));
                        error.setTextColor(Color.WHITE);
                        errText.setTextColor(Color.WHITE);
                        break;
                    case 3:
                        error.setText("Motors 1 and 2");
                        errLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.red));
                        error.setTextColor(Color.WHITE);
                        errText.setTextColor(Color.WHITE);
                        break;
                    case 4:
                        error.setText("Clock");
                        errLayout.setBackgroundColor(ContextCompat.getColor(StatusActivity.this, R.color.red));
                        error.setTextColor(Color.WHITE);
                        errText.setTextColor(Color.WHITE);
                        break;
                    default:
                        break;
                }

                // The first data received enables the update button. Until then it stays disabled.
                updateButton.setEnabled(true);
                updateButton.setBackgroundResource(R.drawable.update);
                wasUpdateEnabled = true;

                // Saved at the end so that the snapshot includes every text and color set above.
                saveState();
            }
        });


    }



    /**
     * Part of ICallback. Nothing on this screen shows the value this callback reports.
     */
    @Override
    public void onCurrentReceived() {
    }

    /**
     * The connection timed out. Discovery and the pending attempt are stopped, and MainApp
     * disconnects and clears the device list. Dropping the chooser means the next scan starts
     * without one. The dialog's Retry button starts a new scan, and OK only closes it.
     */
    @Override
    public void dismissOnTimeout() {

        mApp.stopDiscoveringDevices();
        connectingDialog.cancel();
        // Clears the twenty-second failure check, so a second failure dialog does not appear on
        // top of the timeout dialog.
        waitHandler.removeCallbacksAndMessages(null);

        mApp.cancelConnection();
        mApp.disconnect();


        Log.d("StatusActivity","Disconnecting on timeout");

        mApp.clearDevices();
        deviceDialog = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timeoutDialog = new AlertDialog.Builder(StatusActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Timed Out")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                reconnectLiteGait();

                            }
                        })
                        .create();
                timeoutDialog.show();
            }
        });
    }

    /**
     * Same cleanup as dismissOnTimeout, with a "Connection Failed" message. It also closes the
     * searching, connecting and lost dialogs so that only the failure dialog remains.
     */
    @Override
    public void dismissOnFail() {
        mApp.stopDiscoveringDevices();
        connectingDialog.cancel();
        waitHandler.removeCallbacksAndMessages(null);
        mApp.cancelConnection();
        mApp.disconnect();

        Log.d("StatusActivity","Disconnecting on fail");

        mApp.clearDevices();
        deviceDialog = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                failDialog = new AlertDialog.Builder(StatusActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Failed")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                reconnectLiteGait();

                            }
                        })
                        .create();
                failDialog.show();
                if (discoveryDialog != null) {
                    discoveryDialog.dismiss();
                }

                if (connectingDialog != null) {
                    connectingDialog.dismiss();
                }

                if (lostDialog != null) {
                    lostDialog.dismiss();
                }
            }
        });
    }

    /**
     * Runs from the twenty-second waitHandler runnable when onConnect never cleared it. Unlike
     * dismissOnFail it leaves waitHandler alone, since the callback that called it is the one that
     * was pending. Its Retry shows the connecting dialog again before the new scan starts.
     */
    public void dismissOnFailAfterWait() {
        mApp.stopDiscoveringDevices();
        connectingDialog.cancel();
        mApp.cancelConnection();
        mApp.disconnect();

        Log.d("StatusActivity","Disconnecting on fail after wait");

        mApp.clearDevices();
        deviceDialog = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                failDialog = new AlertDialog.Builder(StatusActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Failed")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                connectingDialog.show();
                                reconnectLiteGait();
                            }
                        })

                        .create();
                failDialog.show();

            }
        });
    }



    /**
     * Enables the control and setup buttons. The update button only gets its normal drawable and
     * saved flag here; its enabled state is set by setTextValues or onConfigurationChanged.
     */
    public void enableButtons() {

        controlButton.setEnabled(true);
        controlButton.setBackgroundResource(R.drawable.adjust_height);
        updateButton.setBackgroundResource(R.drawable.update);
        setUpButton.setEnabled(true);
        setUpButton.setBackgroundResource(R.drawable.settings);


        wasControlEnabled = true;
        wasSetUpEnabled = true;
        wasUpdateEnabled = true;
    }

    /**
     * Greys out all three action buttons and switches the refresh button to connect mode, tag and
     * copy included.
     */
    public void disableButtons() {

        controlButton.setEnabled(false);
        controlButton.setBackgroundResource(R.drawable.adjust_height_gray);
        // The update button stays enabled once the activity has been paused at least once, even
        // though it gets the grey drawable and its saved flag becomes false.
        updateButton.setEnabled(fromPause);
        setUpButton.setEnabled(false);
        setUpButton.setBackgroundResource(R.drawable.settings_gray);
        updateButton.setBackgroundResource(R.drawable.update_gray);

        wasControlEnabled = false;
        wasSetUpEnabled = false;
        wasUpdateEnabled = false;
        refreshButton.setTag("connect");
        lastRefreshTag = "connect";
        refreshButton.setBackgroundResource(R.drawable.connect);
    }

    /**
     * The connection succeeded: the connecting dialog, any open device chooser and leftover error
     * dialogs are closed.
     */
    @Override
    public void dismissOnConnect() {
        connectingDialog.dismiss();
        connectingDialog.cancel();
        if (deviceDialog != null) {
            deviceDialog.dismiss();
        }
        dismissDialogs();
    }

    /**
     * An established connection dropped. A dialog offers Reconnect, which starts a fresh scan, and
     * closes the searching, connecting and failure dialogs that could be under it. The button
     * modes are left to onDisconnect.
     */
    @Override
    public void connectionLost() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lostDialog = new AlertDialog.Builder(StatusActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Lost")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Reconnect", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                reconnectLiteGait();
                            }
                        })
                        .create();
                lostDialog.show();
                if (discoveryDialog != null) {
                    discoveryDialog.dismiss();
                }

                if (connectingDialog != null) {
                    connectingDialog.dismiss();
                }

                if (failDialog != null) {
                    failDialog.dismiss();
                }
            }
        });
    }

    /**
     * Closes the four error dialogs that may be open: command error, lost, timeout and failure.
     * The searching, connecting, not-found and chooser dialogs are not touched here.
     */
    public void dismissDialogs(){
        if (commandErrorDialog != null) {
            commandErrorDialog.dismiss();
        }


        if (lostDialog != null) {
            lostDialog.dismiss();
        }
        if (timeoutDialog != null) {
            timeoutDialog.dismiss();
        }

        if (failDialog != null) {
            failDialog.dismiss();
        }
    }


    /**
     * Shows the wait dialog while polling for the status reply on a worker thread. It finishes
     * through onPostExecute when the reply flag is set. If the five-second runnable cancels it
     * first, it finishes through onCancelled, since a cancelled AsyncTask does not call
     * onPostExecute.
     */
    public class WaitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The status read on connecting is not this refresh's reply.
            mApp.resetDidWrite();
            waitDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Busy-waits on the flag with no sleep. The loop ends either when the flag turns true
            // or when cancel(true) marks the task cancelled.
            while (!mApp.getDidRefreshStatus()) {
                if (isCancelled()) {
                    waitDialog.dismiss();
                    break;
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread after a reply. The flag is reset again so that the next refresh
         * starts from false.
         */
        @Override
        protected void onPostExecute(Void result) {
            waitDialog.dismiss();
            refreshText.setVisibility(View.VISIBLE);
            refreshText.setText("Refresh Successful");
            refreshText.setTextColor(ContextCompat.getColor(StatusActivity.this, R.color.green));
            mApp.resetDidWrite();
        }

        /**
         * Runs when the five-second timeout cancelled the task. The wait dialog was already
         * dismissed inside the polling loop.
         */
        @Override
        protected void onCancelled(Void result){
            refreshText.setVisibility(View.VISIBLE);
            refreshText.setText("Refresh Failed");
            refreshText.setTextColor(ContextCompat.getColor(StatusActivity.this, R.color.red));

        }

    }

    /**
     * Static, so it holds the activity only through a WeakReference. If the activity is collected
     * before a step runs, that step returns without doing anything. It scans for five seconds and
     * then decides how to connect.
     */
    public static class DiscoveryTask extends AsyncTask<Void, Void, Void> {

        final WeakReference<StatusActivity> weakStatusActivity;

        public DiscoveryTask(StatusActivity statusActivity) {
            weakStatusActivity = new WeakReference<>(statusActivity);
        }


        /**
         * Runs on the UI thread during execute(), so discovery has started before the worker
         * thread begins its wait.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            StatusActivity activity = weakStatusActivity.get();
            if (activity == null) {
                return;
            }

            activity.mApp.startDiscoveringDevices();
        }

        /**
         * The wait is the scan window: devices found during these five seconds are in mApp's list
         * when onPostExecute reads it. An interrupt is only logged and ends the wait early.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(5000); //sleep 5 sec for devices to be discovered
            } catch (InterruptedException e) {
                Log.e("DiscoveryTask", "Could not sleep thread");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            StatusActivity activity = weakStatusActivity.get();
            if (activity == null) {
                return;
            }
            // Discovery stops before the list is read, so the list does not change during the
            // checks below.
            activity.mApp.stopDiscoveringDevices();
            activity.discoveryDialog.dismiss();
            // Several devices without the saved one: every pending connect and failure runnable is
            // cancelled and the chooser opens, so the user picks the device. A chooser that is
            // already open is reused.
            if (activity.mApp.getDevices() != null && activity.mApp.getDevices().size() > 1 && !activity.containsOldDevice) {

                activity.connectingDialog.dismiss();
                activity.dismissDialogs();
                activity.waitHandler.removeCallbacksAndMessages(null);
                if (activity.connectHandler != null) {
                    activity.connectHandler.removeCallbacksAndMessages(null);
                }
                if (activity.deviceDialog == null) {
                    activity.deviceDialog = new DeviceDialog(activity, activity.mApp.getDevices());
                    if (!activity.isFinishing()) {
                        activity.deviceDialog.show();
                    }
                }
            } else if (activity.mApp.getDevices() != null && !activity.mApp.getDevices().isEmpty() && (activity.mApp.getDevices().size() == 1 || activity.containsOldDevice)) {
                // Exactly one device, or the saved one among several: that device is set in
                // MainApp and connected after 4.5 seconds, with a twenty-second failure check.
                // This follows the refresh button's connect path.
                activity.connectingDialog.cancel();
                if (activity.deviceDialog == null) {
                    if (activity.containsOldDevice) {
                        activity.mApp.setDevice(activity.mApp.getDevices().get(activity.oldDeviceIndex));
                        activity.mApp.stopDiscoveringDevices();

                    } else {
                        activity.mApp.setDevice(activity.mApp.getDevices().get(0));
                    }

                    // On API 31 and up, without both Bluetooth permissions, only a request with
                    // code 2 is made. The device stays chosen but no connection starts.
                    if ((ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.BLUETOOTH_SCAN)
                            != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED)
                            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                                2);
                    } else {
                        // The first device connected becomes the saved device ID, which later
                        // scans match in onDiscovery.
                        activity.mApp.deviceName = activity.mApp.getCurrentDevice().getBluetoothDevice().getName();

                        if (activity.mApp.oldDevice == null || activity.mApp.oldDevice.isEmpty()) {
                            activity.mApp.oldDevice = activity.mApp.deviceName;
                        }
                        if (MySharedPrefrences.getLiteGaitDeviceID(activity) == null || MySharedPrefrences.getLiteGaitDeviceID(activity).isEmpty()) {
                            MySharedPrefrences.setLiteGaitDeviceID(activity, activity.mApp.deviceName);
                        }


                        activity.dismissDialogs();

                        if (!activity.isFinishing()) {
                            activity.connectingDialog.show();
                        }

                        // A new Handler replaces the activity's connectHandler, so a later chooser
                        // branch can cancel this connect.
                        activity.connectHandler = new Handler();
                        activity.connectHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.mApp.connect();
                            }
                        }, 4500);


                        // Fires dismissOnFailAfterWait unless onConnect clears waitHandler within
                        // twenty seconds.
                        activity.waitHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                activity.dismissOnFailAfterWait();


                            }
                        }, 20000);

                        activity.mApp.setReconnect(true);
                    }
                }
            } else {
                // No devices at all, or a null list: the dialog offers Retry, which starts a new
                // scan, and OK only closes it.
                activity.notFoundDialog = new AlertDialog.Builder(activity)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("No LiteGait Devies Found")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.reconnectLiteGait();
                            }
                        })
                        .create();
                activity.notFoundDialog.show();
            }
        }
    }

}
