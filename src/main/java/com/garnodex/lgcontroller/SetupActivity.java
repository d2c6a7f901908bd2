package com.garnodex.lgcontroller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SetupActivity extends BaseActivity implements ICallback, IConnectionCallback {

    /**
     * Application object that sends commands, holds the device values and owns the flags
     * (didWrite, didRefreshSetup, didStartCurrent) that the background tasks poll.
     */
    private MainApp mApp;
    private EditText etMaxCurrent, etSurgeLimit, etSurgeWait;
    private ImageButton btMaxCurrent, btSurgeLimit, btSurgeWait, btViewCurrents, btUpdate;
    /**
     * Mirrors of each widget's visibility and enabled state, kept in step with every change so
     * onConfigurationChanged can reapply them to freshly inflated views; wasSetUpEnabled and
     * wasBtViewCurrentsEnabled start true.
     */
    private boolean wasEtMaxCurrentVisible, wasEtSurgeLimitVisible, wasEtSurgeWaitVisible, wasSetUpEnabled = true, wasControlEnabled, wasBtMaxCurrentEnabled, wasBtSurgeLimitEnabled, wasBtSurgeWaitEnabled;
    /**
     * The last* strings hold the displayed values, the editor contents and the "edit"/"cancel"
     * button tags for restoring after rotation; expDateStr comes from the launching intent and is
     * compared to "NONE" in setTextValues.
     */
    private String lastEtMaxCurrent, lastEtSurgeLimit, lastEtSurgeWait, lastMaxCurrentTag, lastSurgeLimitTag, lastSurgeWaitTag = "edit", lastMaxCurrent, lastSurgeLimit, lastSurgeWait, lastCurrentDate, expDateStr;
    /**
     * Field codes shared by the edit buttons, activateField, readText and mApp.sendSetupValue; the
     * update button ignores ACTIVATE_UPDATE_DATE, which no handler here assigns to option.
     */
    private final int ACTIVATE_MAX_CURRENT = 1, ACTIVATE_SURGE_LIMIT = 2, ACTIVATE_SURGE_WAIT = 3, ACTIVATE_UPDATE_DATE = 10;
    /**
     * Field picked by the most recent edit-button click; the password dialog, update button and
     * confirm dialog all read it later, so it must be set before any of them fires.
     */
    private int option;
    private TextView dataUpdateText, oldValueText, newValueText, maxCurrent, surgeLimit, surgeWait, currentDate, m1Current, m2Current;
    /**
     * isValid is written by readText and read straight after by the update button to decide
     * whether the confirm dialog opens.
     */
    private boolean wasUpdateVisible = false, isValid, wasUpdateEnabled, wasBtViewCurrentsEnabled = true;
    private ImageButton controlButton, refreshButton, setUpButton;
    /**
     * Latest instance of each task; the timeout runnables read these fields when they run, so they
     * check whichever task is stored at that moment.
     */
    private UpdateValueTask updateValueTask;
    private StartCurrentTask startCurrentTask;
    private StopCurrentTask stopCurrentTask;
    /**
     * Dialogs built once in onCreate; their views are not part of the activity layout, so
     * initViews does not replace them.
     */
    private AlertDialog passwordDialog, confirmDialog, waitDialog, currentDialog, updateWaitDialog, connectingDialog;
    /**
     * Rebuilt on every initViews call, and shown by the current tasks when their five-second
     * timeout cancels them.
     */
    private AlertDialog errorStartCurrent, errorStopCurrent;
    private AlertDialog.Builder errorDialogBuilder;
    /**
     * Created on the main thread in onCreate, so its posted runnables (five-second task timeouts
     * and 20-second connecting-dialog dismissals) run on the UI thread.
     */
    private Handler waitHandler;
    /**
     * Filled by readText: oldValue is the currently displayed value and newValue is the typed text
     * sent by the confirm button.
     */
    private String oldValue, newValue;
    private WaitTask waitTask;

    /** Salt and PBKDF2 hash of the password that unlocks editing; the password itself is not kept. */
    private static final String PASSWORD_SALT = "TRT6RsuIY+s47NgfLHHoUz==";
    private static final String PASSWORD_HASH = "rdCCRFwee0Y9meXbcP19SbRbX6GjzaPqUVUqZkLDipJ=";

    /**
     * Derives a 256-bit PBKDF2-HMAC-SHA1 key from the typed password with the stored salt and
     * 10000 iterations, then compares it to the stored hash with MessageDigest.isEqual, whose time
     * does not depend on where bytes differ; any GeneralSecurityException counts as a mismatch.
     */
    private static boolean isPassword(String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(PASSWORD_SALT, Base64.DEFAULT), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return MessageDigest.isEqual(hash, Base64.decode(PASSWORD_HASH, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mApp = ((MainApp) getApplication());

        // Read once per creation; setTextValues uses it to choose the text shown when the device
        // clock reports it has no time.
        expDateStr = getIntent().getStringExtra("exp_date");

        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent because each layout becomes a dialog's content view rather than
        // part of the activity layout.
        View passwordLayout = inflater.inflate(R.layout.dialog_password, null);
        View confirmLayout = inflater.inflate(R.layout.dialog_confirm, null);

        // Captured as final for the OK listener; the field keeps its text between showings of the
        // dialog.
        final EditText passwordEditText = passwordLayout.findViewById(R.id.password);
        waitHandler = new Handler();

        // create connecting dialog

        View connectingDialogLayout  = inflater.inflate(R.layout.dialog_wait, null);
        // Reuses dialog_wait with its layout text unchanged; the retry and reconnect buttons show
        // it, and dismissOn* or a 20-second post closes it.
        connectingDialog = new AlertDialog.Builder(this).setView(connectingDialogLayout).
                setCancelable(false)
                .create();

        // create wrong password alert

        final AlertDialog passwordAlert = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage("Password is incorrect!")
                .setNeutralButton("OK", null)
                .create();


        // create dialog for getting password from user

        passwordDialog = new AlertDialog.Builder(this)
                .setView(passwordLayout)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On a match, activateField opens or closes the field chosen by the edit
                        // button that showed this dialog; on a mismatch only the alert appears and
                        // no editor opens.
                        if (isPassword(passwordEditText.getText().toString()))
                            activateField(option);
                        else passwordAlert.show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        // create dialog for asking the user to confirm their changes

        oldValueText = confirmLayout.findViewById(R.id.old_value);
        newValueText = confirmLayout.findViewById(R.id.new_value);

        confirmDialog = new AlertDialog.Builder(this)
                .setView(confirmLayout)
                .setCancelable(false)
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // execute runs onPreExecute on this UI thread before returning, so the
                        // update wait dialog is up before the value is sent. The task waits for
                        // didWrite and then sleeps four seconds, so it finishes before the
                        // five-second timeout only if the write lands within about one second. For
                        // example, a write at 0.5 s ends at 4.5 s and rereads setup, while a write
                        // at 1.5 s is cancelled at 5 s and only closes the dialog.
                        updateValueTask = new UpdateValueTask(SetupActivity.this);
                        updateValueTask.execute();
                        mApp.sendSetupValue(option, newValue);
                        waitHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(updateValueTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                                    updateValueTask.cancel(true);
                                }
                            }
                        }, 5000);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Drops the edit without sending: resetViews hides the editors and the
                        // update button.
                        resetViews();
                    }
                })
                .create();

        // create dialog shown while a command is being sent

        AlertDialog.Builder adbWait = new AlertDialog.Builder(this);
        adbWait.setCancelable(false);

        View waitDialogLayout = inflater.inflate(R.layout.dialog_wait, null);
        TextView waitText = waitDialogLayout.findViewById(R.id.dialog_text);
        waitText.setText("Sending Command, Please Wait\u2026");

        adbWait.setView(waitDialogLayout);

        waitDialog = adbWait.create();

        // create dialog for while the user is updating values

        AlertDialog.Builder adbUpdate = new AlertDialog.Builder(this);
        adbUpdate.setCancelable(false);

        View updateWaitLayout = inflater.inflate(R.layout.dialog_wait, null);
        TextView updateWaitText = updateWaitLayout.findViewById(R.id.dialog_text);
        updateWaitText.setText("Updating Value, Please Wait\u2026");

        adbUpdate.setView(updateWaitLayout);

        updateWaitDialog = adbUpdate.create();

        // create dialog for current values

        View currentLayout = inflater.inflate(R.layout.dialog_current, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(false);

        // These two views live in the current dialog's layout, and setCurrentValues writes to them
        // while streaming is active.
        m1Current = currentLayout.findViewById(R.id.m1_current_value);
        m2Current = currentLayout.findViewById(R.id.m2_current_value);

        adb.setView(currentLayout);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // OK closes the current dialog and ends streaming: the stop command goes out
                // first, then StopCurrentTask waits for didWrite. If no write is seen within five
                // seconds, errorStopCurrent is shown.
                mApp.stopCurrent();
                stopCurrentTask = new StopCurrentTask(SetupActivity.this);
                stopCurrentTask.execute();
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(stopCurrentTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                            stopCurrentTask.cancel(true);
                        }
                    }
                }, 5000);
            }
        });

        currentDialog =  adb.create();

        // Shared by readText, which sets a new message and creates a fresh dialog for each
        // validation failure.
        errorDialogBuilder = new AlertDialog.Builder(this);
        errorDialogBuilder.setCancelable(false);
        errorDialogBuilder.setTitle("Error");
        errorDialogBuilder.setPositiveButton("OK", null);

        // Must run before the tags below are set and before onResume touches dataUpdateText,
        // because it calls setContentView and binds every view field.
        initViews();

        // The tag decides what an edit button does: "edit" asks for the password, while "cancel"
        // closes the open editor without one. The matching last*Tag fields let rotation restore
        // it.
        btMaxCurrent.setTag("edit");
        btSurgeLimit.setTag("edit");
        btSurgeWait.setTag("edit");

        lastMaxCurrentTag = "edit";
        lastSurgeLimitTag = "edit";
        lastSurgeWaitTag = "edit";

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the reconnect request that the Reconnect button in connectionLost sets.
        mApp.setReconnect(false);

        mApp.registerCallback(this);
        mApp.registerconnectionCallbackStatus(this);
        mApp.sendSetup();

        // The wait task runs only when already connected. It polls didRefreshSetup and is
        // cancelled after five seconds, which shows "Data Update Failed".
        if(mApp.getIsConnected()) {
            waitTask = new WaitTask(SetupActivity.this);
            waitTask.execute();
            waitHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (waitTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        waitTask.cancel(true);
                    }
                }
            }, 5000);
        }

        // Hides the status line from any earlier round and closes editors; WaitTask shows the
        // status line again when it ends.
        dataUpdateText.setVisibility(View.GONE);
        resetViews();

        Log.d("Is Connected", Boolean.toString(mApp.getIsConnected()));

        // Only the mirror flags change here, so a later rotation re-enables the controls; the
        // current widgets keep whatever state they already have.
        if(mApp.getIsConnected()){
            wasControlEnabled = true;
            wasSetUpEnabled = true;
            wasBtMaxCurrentEnabled = true;
            wasBtSurgeLimitEnabled = true;
            wasBtSurgeWaitEnabled = true;
            wasBtViewCurrentsEnabled = true;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // rotating the screen re-initializes the views and restores their saved visibility and enabled state

        initViews();

        // The values come from saveState, so they are whatever was last shown before rotation.
        maxCurrent.setText(lastMaxCurrent);
        surgeLimit.setText(lastSurgeLimit);
        surgeWait.setText(lastSurgeWait);

        currentDate.setText(lastCurrentDate);

        if(wasControlEnabled){
            controlButton.setEnabled(true);
            controlButton.setBackgroundResource(R.drawable.adjust_height);
        }
        else {
            controlButton.setEnabled(false);
            controlButton.setBackgroundResource(R.drawable.adjust_height_gray);
        }

        if(wasSetUpEnabled){
            setUpButton.setEnabled(true);
            setUpButton.setBackgroundResource(R.drawable.refresh);
        }
        else {
            setUpButton.setEnabled(false);
            setUpButton.setBackgroundResource(R.drawable.refresh_gray);
        }

        // A disabled button always shows the gray edit icon but keeps its saved tag, so
        // re-enabling it later keeps the same behaviour.
        if(wasBtMaxCurrentEnabled) {
            btMaxCurrent.setEnabled(true);
            if (lastMaxCurrentTag.equals("edit")) {
                btMaxCurrent.setBackgroundResource(R.drawable.edit);
                btMaxCurrent.setTag("edit");
            } else {
                btMaxCurrent.setBackgroundResource(R.drawable.cancel);
                btMaxCurrent.setTag("cancel");
            }
        } else {
            btMaxCurrent.setEnabled(false);
            btMaxCurrent.setBackgroundResource(R.drawable.edit_gray);
            btMaxCurrent.setTag(lastMaxCurrentTag);
        }
        // The TextWatcher added by initViews fires on this setText, updating lastEtMaxCurrent and
        // wasUpdateEnabled before the update button's state is restored below.
        if(wasEtMaxCurrentVisible){
            etMaxCurrent.setVisibility(View.VISIBLE);
            etMaxCurrent.requestFocus();
            if(lastEtMaxCurrent != null){
                etMaxCurrent.setText(lastEtMaxCurrent);
                etMaxCurrent.setSelection(etMaxCurrent.getText().length());
            }
        }

        if(wasBtSurgeLimitEnabled) {
            btSurgeLimit.setEnabled(true);
            if (lastSurgeLimitTag.equals("edit")) {
                btSurgeLimit.setBackgroundResource(R.drawable.edit);
                btSurgeLimit.setTag("edit");
            } else {
                btSurgeLimit.setBackgroundResource(R.drawable.cancel);
                btSurgeLimit.setTag("cancel");
            }
        } else {
            btSurgeLimit.setEnabled(false);
            btSurgeLimit.setBackgroundResource(R.drawable.edit_gray);
            btSurgeLimit.setTag(lastSurgeLimitTag);
        }
        if(wasEtSurgeLimitVisible){
            etSurgeLimit.setVisibility(View.VISIBLE);
            etSurgeLimit.requestFocus();
            if(lastEtSurgeLimit != null) {
                etSurgeLimit.setText(lastEtSurgeLimit);
                etSurgeLimit.setSelection(etSurgeLimit.getText().length());
            }
        }

        if(wasBtSurgeWaitEnabled) {
            btSurgeWait.setEnabled(true);
            if (lastSurgeWaitTag.equals("edit")) {
                btSurgeWait.setBackgroundResource(R.drawable.edit);
                btSurgeWait.setTag("edit");
            } else {
                btSurgeWait.setBackgroundResource(R.drawable.cancel);
                btSurgeWait.setTag("cancel");
            }
        } else {
            btSurgeWait.setEnabled(false);
            btSurgeWait.setBackgroundResource(R.drawable.edit_gray);
            btSurgeWait.setTag(lastSurgeWaitTag);
        }
        if(wasEtSurgeWaitVisible){
            etSurgeWait.setVisibility(View.VISIBLE);
            etSurgeWait.requestFocus();
            if (lastEtSurgeWait != null) {
                etSurgeWait.setText(lastEtSurgeWait);
                etSurgeWait.setSelection(etSurgeWait.getText().length());
            }
        }

        // Only makes the button visible; when it was hidden, the new layout's own visibility
        // stands.
        if(wasUpdateVisible){
            btUpdate.setVisibility(View.VISIBLE);
        }

        // By this point wasUpdateEnabled already reflects the restored editor text, because the
        // watchers ran during the setText calls above.
        if(wasUpdateEnabled) {
            btUpdate.setEnabled(true);
            btUpdate.setBackgroundResource(R.drawable.ok);
        }
        else {
            btUpdate.setEnabled(false);
            btUpdate.setBackgroundResource(R.drawable.ok_gray);
        }

        if(wasBtViewCurrentsEnabled){
            btViewCurrents.setEnabled(true);
            btViewCurrents.setBackgroundResource(R.drawable.current);
        } else {
            btViewCurrents.setEnabled(false);
            btViewCurrents.setBackgroundResource(R.drawable.current_gray);
        }

    }

    public void initViews() {

        setContentView(R.layout.activity_settings);

        controlButton = findViewById(R.id.bt_height);
        refreshButton = findViewById(R.id.bt_refresh);
        setUpButton = findViewById(R.id.bt_refresh2);

        maxCurrent = findViewById(R.id.max_current_value);
        surgeLimit = findViewById(R.id.surge_limit_value);
        surgeWait = findViewById(R.id.surge_wait_value);
        currentDate = findViewById(R.id.current_date_value);
        dataUpdateText = findViewById(R.id.data_update_text);

        etMaxCurrent = findViewById(R.id.et_max_current);
        etSurgeLimit = findViewById(R.id.et_surge_limit);
        etSurgeWait = findViewById(R.id.et_surge_wait);

        btMaxCurrent = findViewById(R.id.activate_et_max_current);
        btSurgeLimit = findViewById(R.id.activate_et_surge_limit);
        btSurgeWait = findViewById(R.id.activate_et_surge_wait);
        btViewCurrents = findViewById(R.id.bt_current);
        btUpdate = findViewById(R.id.bt_update);

        // Each EditText gets its own watcher instance. Each one checks all three fields for the
        // update button, and its stored view picks which last* field to record.
        etMaxCurrent.addTextChangedListener(new EditTextWatcher(etMaxCurrent));
        etSurgeLimit.addTextChangedListener(new EditTextWatcher(etSurgeLimit));
        etSurgeWait.addTextChangedListener(new EditTextWatcher(etSurgeWait));

        // The listener holds no state, so three instances act the same as one shared listener.
        EditFocusChangeListener maxCurrentEditFocusChangeListener = new EditFocusChangeListener();
        EditFocusChangeListener surgeLimitEditFocusChangeListener = new EditFocusChangeListener();
        EditFocusChangeListener surgeWaitEditFocusChangeListener = new EditFocusChangeListener();

        etMaxCurrent.setOnFocusChangeListener(maxCurrentEditFocusChangeListener);
        etSurgeLimit.setOnFocusChangeListener(surgeLimitEditFocusChangeListener);
        etSurgeWait.setOnFocusChangeListener(surgeWaitEditFocusChangeListener);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves for the status screen and finishes this activity, so it is not kept on
                // the back stack.
                gotoStatusActivity();
            }
        });

        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoControlActivity();
            }
        });

        // Manual refresh: the task starts before sendSetup so the wait dialog is already showing
        // when the request goes out.
        setUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitTask = new WaitTask(SetupActivity.this);
                waitTask.execute();
                mApp.sendSetup();
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(waitTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                            waitTask.cancel(true);
                        }
                    }
                }, 5000);
            }
        });

        // option must be set before the password dialog shows, because its OK listener passes
        // option to activateField. A "cancel" tag closes the field without asking for the
        // password.
        btMaxCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option = ACTIVATE_MAX_CURRENT;
                if (btMaxCurrent.getTag().equals("edit")){
                    passwordDialog.show();
                }
                else {
                    activateField(option);
                }
            }
        });

        btSurgeLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option = ACTIVATE_SURGE_LIMIT;
                if (btSurgeLimit.getTag().equals("edit")){
                    passwordDialog.show();
                }
                else {
                    activateField(option);
                }
            }
        });

        btSurgeWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                option = ACTIVATE_SURGE_WAIT;
                if (btSurgeWait.getTag().equals("edit")){
                    passwordDialog.show();
                }
                else {
                    activateField(option);
                }
            }
        });

        // readText validates the typed value and sets isValid; the confirm dialog opens only when
        // it passed.
        btUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(option != ACTIVATE_UPDATE_DATE) {
                        readText(option);
                        if (isValid) confirmDialog.show();
                    }
                }


        });

        btViewCurrents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Asks the device to start streaming currents. StartCurrentTask waits for both
                // didWrite and didStartCurrent before showing the current dialog, and after five
                // seconds it shows errorStartCurrent.
                mApp.startCurrent();
                startCurrentTask = new StartCurrentTask(SetupActivity.this);
                startCurrentTask.execute();
                waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(startCurrentTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                            startCurrentTask.cancel(true);
                        }
                    }
                }, 5000);
            }
        });

        // Rebuilt on every initViews call, so after a rotation the tasks show dialogs tied to the
        // current window.
        errorStartCurrent = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Error")
                .setMessage("Error receiving current values!")
                .setPositiveButton("OK", null)
                .create();

        errorStopCurrent = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Error")
                .setMessage("Error stopping communication of current values!")
                .setPositiveButton("OK", null)
                .create();

    }

    /**
     * mApp may call this off the UI thread, so setTextValues posts its work with runOnUiThread.
     */
    @Override
    public void onDataReceived() {
        setTextValues();
    }

    @Override
    public void onCurrentReceived() {

        setCurrentValues();
    }

    private void setTextValues() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Numbers are shown with Java's toString forms, e.g. a limit of 7.5f displays as
                // "7.5" and a surge wait of 30 as "30".
                maxCurrent.setText(Float.toString(mApp.getMaxCurrent()));
                surgeLimit.setText(Float.toString(mApp.getSurgeLimit()));
                surgeWait.setText(Integer.toString(mApp.getSurgeWait()));

                // A null date leaves the date text unchanged, but saveState still records the new
                // values.
                if (mApp.getCurDate() != null){

                    // Either clock sentinel skips parsing. With expDateStr equal to "NONE" the
                    // date reads "Uninitialized", otherwise the error text appears; state is saved
                    // before the early return.
                    if (mApp.getCurDate().equalsIgnoreCase("uninitialized") || mApp.getCurDate().equalsIgnoreCase("clock inop")) {
                        if (expDateStr.equals("NONE")) currentDate.setText("Uninitialized");
                        else currentDate.setText("Error - Contact tech support.");
                        saveState();
                        return;
                    }

                    // the date string is yyyyMMdd followed by HHmmss
                    String sDate = mApp.getCurDate().substring(0, 8);
                    String sTime = mApp.getCurDate().substring(8);

                    LocalDate dateValue = LocalDate.parse(sDate, DateTimeFormatter.BASIC_ISO_DATE);
                    String formattedDate = dateValue.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
                    // Example: a time part of "093005" becomes "09:30:05", parses as an ISO local
                    // time and formats in the device locale's short style (in a US English locale,
                    // "9:30 AM").
                    String formattedHourMin = sTime.substring(0, 2) + ":" + sTime.substring(2, 4) + ":" + sTime.substring(4, 6);
                    LocalTime timeValue = LocalTime.parse(formattedHourMin, DateTimeFormatter.ISO_LOCAL_TIME);
                    String finalTime = timeValue.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT));

                    currentDate.setText(formattedDate + " " + finalTime);
                }
                // Keeps the rotation mirrors in step with what was just displayed.
                saveState();
            }
        });

    }

    /**
     * Copies the displayed values into the last* fields read by onConfigurationChanged; it runs on
     * the UI thread right after the texts are set.
     */
    public void saveState() {

        lastMaxCurrent = maxCurrent.getText().toString();
        lastSurgeLimit = surgeLimit.getText().toString();
        lastSurgeWait = surgeWait.getText().toString();
        lastCurrentDate = currentDate.getText().toString();

    }

    private void setCurrentValues() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.d("Log", "Inside setCurrentValues");
                // Reads the latest motor currents from mApp; invalidate requests a redraw of the
                // dialog views.
                m1Current.setText(Float.toString(mApp.getM1Current()));
                m2Current.setText(Float.toString(mApp.getM2Current()));

                m1Current.invalidate();
                m2Current.invalidate();
            }
        });
    }

    /**
     * Opens or closes the editor for one field, so at most one editor is open at a time. Clearing
     * all three editors fires the watchers, which disable the update button until new text is
     * typed.
     */
    private void activateField(int field) {

        etMaxCurrent.setVisibility(View.GONE);
        etSurgeLimit.setVisibility(View.GONE);
        etSurgeWait.setVisibility(View.GONE);
        dataUpdateText.setVisibility(View.GONE);

        wasEtMaxCurrentVisible = false;
        wasEtSurgeLimitVisible = false;
        wasEtSurgeWaitVisible = false;

        etMaxCurrent.setText("");
        etSurgeLimit.setText("");
        etSurgeWait.setText("");

        switch (field) {

            case ACTIVATE_MAX_CURRENT: {

                // Opening this field sets its own button to "cancel" and puts the other two back
                // to "edit", so a later click on either of them asks for the password again.
                if (btMaxCurrent.getTag().equals("edit")) { // edit
                    etMaxCurrent.setVisibility(View.VISIBLE);
                    btMaxCurrent.setBackgroundResource(R.drawable.cancel);
                    btMaxCurrent.setTag("cancel");
                    lastMaxCurrentTag = "cancel";

                    btSurgeLimit.setBackgroundResource(R.drawable.edit);
                    btSurgeLimit.setTag("edit");
                    lastSurgeLimitTag = "edit";

                    btSurgeWait.setBackgroundResource(R.drawable.edit);
                    btSurgeWait.setTag("edit");
                    lastSurgeWaitTag = "edit";

                    wasEtMaxCurrentVisible = true;

                    btUpdate.setVisibility(View.VISIBLE);
                    wasUpdateVisible = true;

                } else { // cancel
                    etMaxCurrent.clearFocus();
                    etMaxCurrent.setVisibility(View.GONE);
                    btMaxCurrent.setBackgroundResource(R.drawable.edit);
                    btMaxCurrent.setTag("edit");
                    lastMaxCurrentTag = "edit";
                    wasEtMaxCurrentVisible = false;

                    btUpdate.setVisibility(View.GONE);
                    wasUpdateVisible = false;
                }
                break;
            }

            case ACTIVATE_SURGE_LIMIT: {

                if (btSurgeLimit.getTag().equals("edit")) { // edit
                    etSurgeLimit.setVisibility(View.VISIBLE);
                    btSurgeLimit.setBackgroundResource(R.drawable.cancel);
                    btSurgeLimit.setTag("cancel");
                    lastSurgeLimitTag = "cancel";

                    btMaxCurrent.setBackgroundResource(R.drawable.edit);
                    btMaxCurrent.setTag("edit");
                    lastMaxCurrentTag = "edit";

                    btSurgeWait.setBackgroundResource(R.drawable.edit);
                    btSurgeWait.setTag("edit");
                    lastSurgeWaitTag = "edit";

                    wasEtSurgeLimitVisible = true;

                    btUpdate.setVisibility(View.VISIBLE);
                    wasUpdateVisible = true;

                } else { // cancel
                    etSurgeLimit.clearFocus();
                    etSurgeLimit.setVisibility(View.GONE);
                    btSurgeLimit.setBackgroundResource(R.drawable.edit);
                    btSurgeLimit.setTag("edit");
                    lastSurgeLimitTag = "edit";
                    wasEtSurgeLimitVisible = false;

                    btUpdate.setVisibility(View.GONE);
                    wasUpdateVisible = false;
                }
                break;
            }

            case ACTIVATE_SURGE_WAIT: {

                if (btSurgeWait.getTag().equals("edit")) { // edit
                    etSurgeWait.setVisibility(View.VISIBLE);
                    btSurgeWait.setBackgroundResource(R.drawable.cancel);
                    btSurgeWait.setTag("cancel");
                    lastSurgeWaitTag = "cancel";

                    btMaxCurrent.setBackgroundResource(R.drawable.edit);
                    btMaxCurrent.setTag("edit");
                    lastMaxCurrentTag = "edit";

                    btSurgeLimit.setBackgroundResource(R.drawable.edit);
                    btSurgeLimit.setTag("edit");
                    lastSurgeLimitTag = "edit";

                    wasEtSurgeWaitVisible = true;

                    btUpdate.setVisibility(View.VISIBLE);
                    wasUpdateVisible = true;

                } else { // cancel
                    etSurgeWait.clearFocus();
                    etSurgeWait.setVisibility(View.GONE);
                    btSurgeWait.setBackgroundResource(R.drawable.edit);
                    btSurgeWait.setTag("edit");
                    lastSurgeWaitTag = "edit";
                    wasEtSurgeWaitVisible = false;

                    btUpdate.setVisibility(View.GONE);
                    wasUpdateVisible = false;
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Keeps the update button's enabled state and the last* editor mirrors in step with typing in
     * any of the three editors.
     */
    public class EditTextWatcher implements TextWatcher {

        private View view;

        EditTextWatcher(View v) {
            view = v;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        /**
         * Example: "7" or "0.5" enables the button, while "" or " . " (trimmed to ".") leaves it
         * disabled when the other editors are empty too.
         */
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // the update button is enabled as soon as any field holds something other than "" or "."
            if (!etMaxCurrent.getText().toString().trim().equals("") && !etMaxCurrent.getText().toString().trim().equals(".")
                    || !etSurgeLimit.getText().toString().trim().equals("") && !etSurgeLimit.getText().toString().trim().equals(".")
                    || !etSurgeWait.getText().toString().trim().equals("") && !etSurgeWait.getText().toString().trim().equals(".")) {
                btUpdate.setEnabled(true);
                wasUpdateEnabled = true;
                btUpdate.setBackgroundResource(R.drawable.ok);
            } else {
                btUpdate.setEnabled(false);
                wasUpdateEnabled = false;
                btUpdate.setBackgroundResource(R.drawable.ok_gray);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // The stored view's id picks which mirror gets the raw, untrimmed text for restoring
            // after rotation.
            int id = view.getId();
            if (id == R.id.et_max_current) {
                lastEtMaxCurrent = editable.toString();
            } else if (id == R.id.et_surge_limit) {
                lastEtSurgeLimit = editable.toString();
            } else if (id == R.id.et_surge_wait) {
                lastEtSurgeWait = editable.toString();
            }
        }
    }

    /**
     * Checks the editor for field against its upper limit. On failure it shows an error and sets
     * isValid false; otherwise it fills oldValue and newValue and puts them into the confirm
     * dialog's views.
     */
    public void readText(int field) {
        switch (field) {
            case ACTIVATE_MAX_CURRENT: {
                // The limit allows 1E-8 of slack: 7.5 gives a difference of 0 and passes, while
                // 7.6 gives 0.1 and is rejected. Only the upper limit is tested here.
                if(Double.parseDouble(etMaxCurrent.getText().toString()) - 7.5 > 1E-8 && Math.abs(Double.parseDouble(etMaxCurrent.getText().toString()) - 7.5) > 1E-8){
                    errorDialogBuilder.setMessage("Max Current Limit cannot be greater than 7.5!");
                    AlertDialog ad = errorDialogBuilder.create();
                    ad.show();
                    isValid = false;
                    return;
                }
                oldValue = maxCurrent.getText().toString();
                newValue = etMaxCurrent.getText().toString();
                isValid = true;
                break;
            }
            case ACTIVATE_SURGE_LIMIT: {
                // Same rule with a limit of 20: 20 passes and 20.5 is rejected.
                if(Double.parseDouble(etSurgeLimit.getText().toString()) - 20 > 1E-8 && Math.abs(Double.parseDouble(etSurgeLimit.getText().toString()) - 20) > 1E-8) {
                    errorDialogBuilder.setMessage("Surge Limit cannot be greater than 20.0!");
                    AlertDialog ad = errorDialogBuilder.create();
                    ad.show();
                    isValid = false;
                    return;
                }
                oldValue = surgeLimit.getText().toString();
                newValue = etSurgeLimit.getText().toString();
                isValid = true;
                break;
            }

            case ACTIVATE_SURGE_WAIT: {
                // Surge wait is parsed as a whole number: 300 passes and 301 is rejected.
                if(Integer.parseInt(etSurgeWait.getText().toString()) > 300){
                    errorDialogBuilder.setMessage("Surge Wait cannot be greater than 300!");
                    AlertDialog ad = errorDialogBuilder.create();
                    ad.show();
                    isValid = false;
                    return;
                }
                oldValue = surgeWait.getText().toString();
                newValue = etSurgeWait.getText().toString();
                isValid = true;
                break;
            }

            default: {
                break;
            }
        }
        // The return on failure skips these lines, and the default case reuses oldValue and
        // newValue from the previous call.
        oldValueText.setText(oldValue);
        newValueText.setText(newValue);
    }

    /**
     * Hides all editors and makes the update button INVISIBLE, so it keeps its space unlike
     * activateField's GONE; it changes no tags and no editor text.
     */
    public void resetViews() {

        etMaxCurrent.setVisibility(View.GONE);
        etSurgeLimit.setVisibility(View.GONE);
        etSurgeWait.setVisibility(View.GONE);
        btUpdate.setVisibility(View.INVISIBLE);

        wasEtMaxCurrentVisible = false;
        wasEtSurgeLimitVisible = false;
        wasEtSurgeWaitVisible = false;
        wasUpdateVisible = false;

    }

    /**
     * Hides the soft keyboard when one of the three editors loses focus, e.g. after clearFocus in
     * activateField.
     */
    private class EditFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if ((v.getId() == R.id.et_max_current || v.getId() == R.id.et_surge_limit
                    || v.getId() == R.id.et_surge_wait) && !hasFocus) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    private void gotoStatusActivity(){
        Intent i = new Intent(this, StatusActivity.class);
        // Tells StatusActivity it was opened from this screen; finish removes this screen from the
        // back stack.
        i.putExtra("fromSetup", true);
        startActivity(i);
        this.finish();
    }

    private void gotoControlActivity () {
        startActivity(new Intent(this, ControlActivity.class));
        this.finish();
    }

    /**
     * Static, with a WeakReference, so the task does not keep the activity alive; each callback
     * skips its work once the activity is gone.
     */
    public static class StartCurrentTask extends AsyncTask<Void, Void, Void>{
        private final WeakReference<SetupActivity> wrActivity;

        private StartCurrentTask(SetupActivity setupActivity) {
            this.wrActivity = new WeakReference<>(setupActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SetupActivity activity = wrActivity.get();
            if(activity != null) {
                activity.waitDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                // Spins without sleeping until the write and the start-current acknowledgement
                // both arrive, or until the five-second timeout cancels the task, which leads to
                // onCancelled rather than onPostExecute.
                while (!activity.mApp.getDidWrite() || !activity.mApp.getDidStartCurrent()) {
                    if (isCancelled()) {
                        activity.waitDialog.dismiss();
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                // Success path: replaces the wait dialog with the current dialog and clears
                // didWrite for the next command; didStartCurrent is not reset here.
                activity.waitDialog.dismiss();
                activity.currentDialog.show();
                activity.mApp.resetDidWrite();
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                activity.waitDialog.dismiss();
                activity.errorStartCurrent.show();
            }
        }
    }

    /**
     * Waits only for the write flag after the stop command; a timeout shows errorStopCurrent.
     */
    public static class StopCurrentTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<SetupActivity> wrActivity;

        private StopCurrentTask(SetupActivity setupActivity) {
            this.wrActivity = new WeakReference<>(setupActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                activity.waitDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                while (!activity.mApp.getDidWrite()) {
                    if (isCancelled()) {
                        activity.waitDialog.dismiss();
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                activity.waitDialog.dismiss();
                activity.mApp.resetDidWrite();
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                activity.waitDialog.dismiss();
                activity.errorStopCurrent.show();
            }
        }
    }

    /**
     * Waits for the new value's write, pauses four seconds, then has onPostExecute reread the
     * setup; the five-second timeout bounds the whole run.
     */
    public static class UpdateValueTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<SetupActivity> wrActivity;

        private UpdateValueTask(SetupActivity setupActivity) {
            this.wrActivity = new WeakReference<>(setupActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                activity.updateWaitDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                while (!activity.mApp.getDidWrite()) {
                    if (isCancelled()) {
                        activity.updateWaitDialog.dismiss();
                        break;
                    }
                }
                // This sleep runs even after a cancel break; cancel(true) interrupts it, which
                // lands in the catch and leads to onCancelled.
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    Log.e("Error", "Could not sleep thread");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            SetupActivity activity = wrActivity.get();

            // After a successful update: clears didWrite, hides the editors and starts a WaitTask.
            // That task shows the wait dialog before sendSetup asks for fresh values to display.
            if(activity != null) {
                activity.updateWaitDialog.dismiss();
                activity.mApp.resetDidWrite();
                activity.waitTask = new WaitTask(activity);
                activity.waitTask.execute();
                activity.resetViews();
                activity.mApp.sendSetup();
                activity.waitHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // activity is an effectively final local, so the runnable can read
                        // waitTask from it when it fires five seconds later.
                        if (activity.waitTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                            activity.waitTask.cancel(true);
                        }
                    }
                }, 5000);
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {

            SetupActivity activity = wrActivity.get();

            // A cancelled update only closes its dialog; no setup reread follows.
            if(activity != null) {
                activity.updateWaitDialog.dismiss();
            }

        }
    }

    /**
     * Polls didRefreshSetup after a setup request and reports the result in dataUpdateText: green
     * on success, red when the five-second timeout cancels it.
     */
    public static class WaitTask extends AsyncTask<Void, Void, Void>{

        private final WeakReference<SetupActivity> wrActivity;

        private WaitTask(SetupActivity activity){
            this.wrActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                activity.waitDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                while (!activity.mApp.getDidRefreshSetup()) {
                    if (isCancelled()) {
                        activity.waitDialog.dismiss();
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                activity.waitDialog.dismiss();

                activity.dataUpdateText.setVisibility(View.VISIBLE);
                activity.dataUpdateText.setText("Data Update Successful");
                activity.dataUpdateText.setTextColor(ContextCompat.getColor(activity, R.color.green));

                // Clears didWrite; didRefreshSetup is not reset in this task.
                activity.mApp.resetDidWrite();
            }
        }

        @Override
        protected void onCancelled(Void aVoid) {

            SetupActivity activity = wrActivity.get();

            if(activity != null) {
                activity.waitDialog.dismiss();

                activity.dataUpdateText.setVisibility(View.VISIBLE);
                activity.dataUpdateText.setText("Data Update Failed");
                activity.dataUpdateText.setTextColor(ContextCompat.getColor(activity, R.color.red));
            }
        }
    }

    /**
     * Shown on a connection timeout. OK leaves things as they are, while Retry shows the
     * connecting dialog and calls mApp.connect. The connecting dialog closes itself after 20
     * seconds unless a dismissOn* call closes it first.
     */
    public void dismissOnTimeout(){
        connectingDialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SetupActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Timed Out")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                connectingDialog.show();
                                mApp.connect();
                                waitHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectingDialog.dismiss();
                                    }
                                }, 20000);
                            }

                        })
                        .create()
                        .show();
            }
        });

    }

    /**
     * Same retry flow as dismissOnTimeout, with a failure message instead of a timeout.
     */
    public void dismissOnFail(){
        connectingDialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(SetupActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Failed")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                connectingDialog.show();
                                mApp.connect();
                                waitHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectingDialog.dismiss();
                                    }
                                }, 20000);
                            }

                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * Re-enables every control disabled by connectionLost and updates the mirrors for rotation;
     * the update button and the editors stay as they are.
     */
    public void dismissOnConnect(){
        connectingDialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                controlButton.setEnabled(true);
                controlButton.setBackgroundResource(R.drawable.adjust_height);
                wasControlEnabled = true;

                setUpButton.setEnabled(true);
                setUpButton.setBackgroundResource(R.drawable.refresh);
                wasSetUpEnabled = true;

                btMaxCurrent.setEnabled(true);
                btMaxCurrent.setBackgroundResource(R.drawable.edit);
                wasBtMaxCurrentEnabled = true;

                btSurgeLimit.setEnabled(true);
                btSurgeLimit.setBackgroundResource(R.drawable.edit);
                wasBtSurgeLimitEnabled = true;

                btSurgeWait.setEnabled(true);
                btSurgeWait.setBackgroundResource(R.drawable.edit);
                wasBtSurgeWaitEnabled = true;

                btViewCurrents.setEnabled(true);
                btViewCurrents.setBackgroundResource(R.drawable.current);
                wasBtViewCurrentsEnabled = true;

            }
        });
    }

    /**
     * Does nothing here; dismissOnConnect does the enabling after a connection.
     */
    @Override
    public void onConnect() {

    }

    /**
     * The Reconnect button also calls setReconnect(true), which onResume clears again; OK leaves
     * the link down.
     */
    @Override
    public void connectionLost() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new AlertDialog.Builder(SetupActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Lost")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Reconnect", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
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

                        })
                        .create()
                        .show();

                // Disables every control and clears and hides the editors, which also fires the
                // watchers. The mirrors follow, so a rotation while disconnected keeps everything
                // disabled.
                controlButton.setEnabled(false);
                controlButton.setBackgroundResource(R.drawable.adjust_height_gray);
                wasControlEnabled = false;

                setUpButton.setEnabled(false);
                setUpButton.setBackgroundResource(R.drawable.refresh_gray);
                wasSetUpEnabled = false;

                btMaxCurrent.setEnabled(false);
                btMaxCurrent.setBackgroundResource(R.drawable.edit_gray);
                wasBtMaxCurrentEnabled = false;

                etMaxCurrent.setText("");
                etMaxCurrent.setVisibility(View.GONE);
                wasEtMaxCurrentVisible = false;

                btSurgeLimit.setEnabled(false);
                btSurgeLimit.setBackgroundResource(R.drawable.edit_gray);
                wasBtSurgeLimitEnabled = false;

                etSurgeLimit.setText("");
                etSurgeLimit.setVisibility(View.GONE);
                wasEtSurgeLimitVisible = false;

                btSurgeWait.setEnabled(false);
                btSurgeWait.setBackgroundResource(R.drawable.edit_gray);
                wasBtSurgeWaitEnabled = false;

                etSurgeWait.setText("");
                etSurgeWait.setVisibility(View.GONE);
                wasEtSurgeWaitVisible = false;

                btUpdate.setEnabled(false);
                btUpdate.setBackgroundResource(R.drawable.ok_gray);
                wasUpdateEnabled = false;

                btViewCurrents.setEnabled(false);
                btViewCurrents.setBackgroundResource(R.drawable.current_gray);
                wasBtViewCurrentsEnabled = false;

            }
        });

    }

    /**
     * No action on disconnect; connectionLost handles a dropped link.
     */
    @Override
    public void onDisconnect() {

    }

    /**
     * Required by an implemented callback interface; discovery needs no change on this screen.
     */
    @Override
    public void onDiscovery() {

    }

    /**
     * Also required by an implemented callback interface, with no action here.
     */
    @Override
    public void onDiscoveryTimeout() {

    }

}
