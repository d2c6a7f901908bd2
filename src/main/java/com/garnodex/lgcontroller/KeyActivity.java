/*
 * Runs the product-key entry screen: the user types a four-part key, which is checked against the
 * device serial and a date, sent to the shared application object, and the result is shown once
 * the write is confirmed. Connection callbacks from the application object turn the key boxes and
 * navigation buttons on or off. Every such change is also recorded in the was* flags and last*
 * strings. onConfigurationChanged rebuilds the layout and replays them. WaitTask links the done
 * button to the confirmation: it polls the application's write flag, and a handler cancels it
 * after five seconds.
 */
package com.garnodex.lgcontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.FormatStyle;

import java.lang.ref.WeakReference;

public class KeyActivity extends BaseActivity implements IConnectionCallback {

    /**
     * val1 to val4 are filled when done is pressed; input is their trimmed concatenation and is
     * read later by WaitTask.onPostExecute. curDate and serialNumber come from the launching
     * intent, and serialNumber is what validateKey compares against.
     */
    private String val1, val2, val3, val4, input, checksumInput, curDate, serialNumber;
    /**
     * Shadows of each control's enabled state, so the state survives the layout being recreated in
     * onConfigurationChanged; only the first key box starts enabled.
     */
    private boolean wasKb1Enabled = true, wasKb2Enabled, wasKb3Enabled, wasKb4Enabled, wasCsbEnabled, wasDoneEnabled, wasSetUpEnabled, wasControlEnabled;
    private boolean wasTextVisible, wasDateVisible = false;
    /**
     * Last known text of each box and of the new-date label, written by the text watchers and by
     * WaitTask and replayed after a configuration change.
     */
    private String lastKb1, lastKb2, lastKb3, lastKb4, lastCs, lastExpDate;
    private Integer lastValidationTextColor;
    private ImageButton doneButton, cancelButton, helpButton, controlButton, setUpButton, refreshButton;
    private EditText keyBox1, keyBox2, keyBox3, keyBox4, checksumBox;
    private TextView tvValidation, tvNewDate;
    private AlertDialog errorDialog, waitDialog, helpDialog, connectingDialog;
    private final String KEY = "2468135797538642";
    private final int[] PERMUTATION = new int[] {7, 11, 2, 0, 12, 4, 9, 3, 15, 13, 1, 10, 5, 14, 6, 8};
    private int checksum = 0;
    private MainApp mApp;
    /**
     * Created in onCreate on the main thread, so the delayed runnables it posts (the five-second
     * key timeout and the twenty-second dialog fallback) run on the UI thread.
     */
    private Handler waitHandler;
    private WaitTask waitTask;

    /**
     * Reads the expiration and serial extras before building the help dialog, because the dialog
     * displays both values. All dialogs are built once here and reused. The connecting dialog
     * reuses the wait layout without setting its text.
     */
    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (MainApp)getApplication();

        initViews();

        Intent intent = getIntent();
        curDate = intent.getStringExtra("exp");
        serialNumber = intent.getStringExtra("serial");

        final View helpView = getLayoutInflater().inflate(R.layout.dialog_help, null);
        AlertDialog.Builder builderHelp = new AlertDialog.Builder(this);
        builderHelp.setCancelable(false);
        builderHelp.setNeutralButton("OK", null);
        TextView helpSerialText = helpView.findViewById(R.id.serial_help);
        helpSerialText.setText(serialNumber);
        TextView helpDateText = helpView.findViewById(R.id.code_help);
        helpDateText.setText(curDate);
        builderHelp.setView(helpView);
        helpDialog = builderHelp.create();

        errorDialog = new AlertDialog.Builder(KeyActivity.this)
                .setCancelable(false)
                .setTitle("Error")
                .setMessage("Product Key is not valid!")
                .setNeutralButton("OK", null)
                .create();

        waitHandler = new Handler();

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_wait, null);
        AlertDialog.Builder builderWait = new AlertDialog.Builder(this);
        builderWait.setCancelable(false);
        TextView tvDialog = view.findViewById(R.id.dialog_text);
        tvDialog.setText("Updating Key, Please Wait\u2026");
        builderWait.setView(view);
        waitDialog = builderWait.create();

        View connectingDialogView = inflater.inflate(R.layout.dialog_wait, null);
        connectingDialog = new AlertDialog.Builder(KeyActivity.this)
                .setView(connectingDialogView)
                .setCancelable(false).create();
    }

    /**
     * Re-registers this activity as the connection callback each time it comes to the front and
     * clears the reconnect request. When already connected, it only marks the control and setup
     * buttons as enabled in the shadow flags; the views themselves get that state on the next
     * configuration change. The done button is always reset to disabled here.
     */
    @Override
    public void onResume() {
        super.onResume();
        mApp.setReconnect(false);
        mApp.registerconnectionCallbackStatus(this);
        if (mApp.getIsConnected()) {
            wasControlEnabled = true;
            wasSetUpEnabled = true;
        }
        doneButton.setEnabled(false);
        doneButton.setBackgroundResource(R.drawable.ok_gray);
        wasDoneEnabled = false;
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        super.onConfigurationChanged(config);
        initViews();

        // Restores the view state after the layout is recreated
        if (wasControlEnabled) {
            controlButton.setEnabled(true);
            controlButton.setBackgroundResource(R.drawable.adjust_height);

        } else {
            controlButton.setEnabled(false);
            controlButton.setBackgroundResource(R.drawable.adjust_height_gray);
        }

        if (wasSetUpEnabled) {
            setUpButton.setEnabled(true);
            setUpButton.setBackgroundResource(R.drawable.settings);
        } else {
            setUpButton.setEnabled(false);
            setUpButton.setBackgroundResource(R.drawable.settings_gray);
        }

        // Only the first box is set either way. Boxes two to four and the checksum box are only
        // switched on here, never off.
        if (wasKb1Enabled) {
            keyBox1.setEnabled(true);
        } else {
            keyBox1.setEnabled(false);
        }

        if (wasKb2Enabled) {
            keyBox2.setEnabled(true);
        }

        if (wasKb3Enabled) {
            keyBox3.setEnabled(true);
        }

        if (wasKb4Enabled) {
            keyBox4.setEnabled(true);
        }

        if (wasCsbEnabled) {
            checksumBox.setEnabled(true);
        }

        // The done state restored here can be overridden, because setting the box texts below
        // fires the text watchers, which recompute whether done is allowed.
        if (wasDoneEnabled) {
            doneButton.setEnabled(true);
            doneButton.setBackgroundResource(R.drawable.ok);
        } else {
            doneButton.setEnabled(false);
            doneButton.setBackgroundResource(R.drawable.ok_gray);
        }

        // The last validation colour is reapplied, but its text is not restored here.
        if (wasTextVisible) {
            tvValidation.setVisibility(View.VISIBLE);
            if (lastValidationTextColor != null) {
                tvValidation.setTextColor(lastValidationTextColor);
            }
        }

        if (wasDateVisible) {
            tvNewDate.setVisibility(View.VISIBLE);
            if (lastExpDate != null) {
                tvNewDate.setText(lastExpDate);
            }
        }

        // Texts are restored last, so each setText runs KeyTextWatcher.onTextChanged. That
        // re-enables later boxes and moves focus from the restored lengths.
        if (lastKb1 != null) {
            keyBox1.setText(lastKb1);
        }

        if (lastKb2 != null) {
            keyBox2.setText(lastKb2);
        }

        if (lastKb3 != null) {
            keyBox3.setText(lastKb3);
        }

        if (lastKb4 != null) {
            keyBox4.setText(lastKb4);
        }

        if (lastCs != null) {
            checksumBox.setText(lastCs);
        }
    }

    /**
     * Inflates the layout and rebinds every view and listener. It is called from onCreate and
     * again after each configuration change, so any reference to an old view is replaced.
     */
    public void initViews() {
        setContentView(R.layout.activity_key);
        controlButton = findViewById(R.id.bt_height);
        refreshButton = findViewById(R.id.bt_refresh);
        setUpButton = findViewById(R.id.bt_settings);
        cancelButton = findViewById(R.id.bt_cancel);
        helpButton = findViewById(R.id.bt_help);
        doneButton = findViewById(R.id.bt_done);
        keyBox1 = findViewById(R.id.et_product_key_1);
        keyBox2 = findViewById(R.id.et_product_key_2);
        keyBox3 = findViewById(R.id.et_product_key_3);
        keyBox4 = findViewById(R.id.et_product_key_4);
        checksumBox = findViewById(R.id.et_checksum);
        tvValidation = findViewById(R.id.validation_text);
        tvNewDate = findViewById(R.id.new_date);

        keyBox1.addTextChangedListener(new KeyTextWatcher(keyBox1));
        keyBox2.addTextChangedListener(new KeyTextWatcher(keyBox2));
        keyBox3.addTextChangedListener(new KeyTextWatcher(keyBox3));
        keyBox4.addTextChangedListener(new KeyTextWatcher(keyBox4));
        checksumBox.addTextChangedListener(new KeyTextWatcher(checksumBox));

        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoControlActivity();
            }
        });

        setUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSetupActivity();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoStatusActivity();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoStatusActivity();
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.show();
            }
        });

        // The checksum box must hold one character before done is enabled, but only the four key
        // boxes are joined into input here.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                val1 = keyBox1.getText().toString();
                val2 = keyBox2.getText().toString();
                val3 = keyBox3.getText().toString();
                val4 = keyBox4.getText().toString();
                input = val1.trim() + val2.trim() + val3.trim() + val4.trim();

                if (validateKey(input)) {
                    // Only the part of the key after its first eight characters is passed to the
                    // application.
                    mApp.updateKey(input.substring(8));
                    waitTask = new WaitTask(KeyActivity.this);
                    waitTask.execute();
                    // Five seconds after starting, the task is cancelled if it is still polling.
                    // That sends it to onCancelled instead of onPostExecute, which shows the error
                    // text.
                    waitHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (waitTask.getStatus() == AsyncTask.Status.RUNNING) {
                                waitTask.cancel(true);
                            }
                        }
                    }, 5000);
                } else {
                    errorDialog.show();
                }
            }
        });
    }

    /**
     * BASIC_ISO_DATE expects yyyyMMdd digits and resolves strictly, so an impossible month or day
     * fails too. Any parse failure returns false instead of throwing.
     */
    public boolean isValidDate(String key) {
        DateTimeFormatter format = DateTimeFormatter.BASIC_ISO_DATE;
        try {
            LocalDate.parse(key, format);

            return true;
        }
        catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * One watcher is attached to each of the five boxes. It records that box's text by view id,
     * and on every change it re-runs the whole enable-and-focus chain, whichever box changed.
     */
    public class KeyTextWatcher implements TextWatcher {

        private final View view;

        KeyTextWatcher(View view) {
            this.view = view;
        }

        /**
         * Chooses the last* field by the id of the watched view, so the same class serves all five
         * boxes.
         */
        @Override
        public void afterTextChanged(Editable s) {
            int id = view.getId();
            if (id == R.id.et_product_key_1) {
                lastKb1 = s.toString();
            } else if (id == R.id.et_product_key_2) {
                lastKb2 = s.toString();
            } else if (id == R.id.et_product_key_3) {
                lastKb3 = s.toString();
            } else if (id == R.id.et_product_key_4) {
                lastKb4 = s.toString();
            } else if (id == R.id.et_checksum) {
                lastCs = s.toString();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Ignore input events
        }

        /**
         * Each box is unlocked only when the one before it holds exactly four characters, and
         * focus moves to the newest unlocked box. Example: with "ABCD" in box one, "EFGH" in box
         * two and box three empty, boxes two and three are enabled and focus ends in box three.
         * Boxes are never disabled again here when text gets shorter.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lastKb1 = keyBox1.getText().toString();
            if (keyBox1.getText().toString().length() == 4) {
                keyBox2.setEnabled(true);
                wasKb2Enabled = true;
                keyBox2.requestFocus();
                if (keyBox2.getText().toString().length() == 4) {
                    keyBox3.setEnabled(true);
                    wasKb3Enabled = true;
                    keyBox3.requestFocus();
                    if (keyBox3.getText().toString().length() == 4) {
                        keyBox4.setEnabled(true);
                        wasKb4Enabled = true;
                        keyBox4.requestFocus();
                        if (keyBox4.getText().toString().length() == 4) {
                            checksumBox.setEnabled(true);
                            wasCsbEnabled = true;
                            checksumBox.requestFocus();
                        }
                    }
                }
            }

            // Done needs exactly four characters in each key box and exactly one in the checksum
            // box; any other length turns it gray and clears its shadow flag.
            if (keyBox1.getText().toString().length() == 4
                    && keyBox2.getText().toString().length() == 4
                    && keyBox3.getText().toString().length() == 4
                    && keyBox4.getText().toString().length() == 4
                    && checksumBox.getText().toString().length() == 1) {
                doneButton.setEnabled(true);
                wasDoneEnabled = true;
                doneButton.setBackgroundResource(R.drawable.ok);
            } else {
                doneButton.setEnabled(false);
                wasDoneEnabled = false;
                doneButton.setBackgroundResource(R.drawable.ok_gray);
            }
        }
    }

    private String addInput() {
        return val1.trim() + val2.trim() + val3.trim() + val4.trim() + checksumInput.trim();
    }

    private String depermute(int[] input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length; i++) {
            sb.append(input[PERMUTATION[i]]);
        }
        return sb.toString();
    }

    private int[] subtractKey(String numArray){
        int[] num = new int[16];
        int[] key = new int[16];
        int[] diff = new int[16];
        checksum = 0;
        for (int i = 0; i < numArray.length() - 1; i++) {
            checksum = checksum + Character.getNumericValue(numArray.charAt(i));
            if (checksum > 9) {
                checksum = checksum - 10;
            }
        }
        for (int i = 0; i < numArray.length() - 1; i++) {
            num[i] = Character.getNumericValue(numArray.charAt(i));
        }
        // Digit-wise subtraction of the key, modulo 10
        for (int i = 0; i < 16; i++) {
            key[i] = Character.getNumericValue(KEY.charAt(i));
            if (num[i] - key[i] < 0) {
                diff[i] = num[i] - key[i] + 10;
            } else {
                diff[i] = num[i] - key[i];
            }
        }
        return diff;
    }

    /**
     * Subtracts the code of 'A' (65), so 'A' gives 0 and 'Z' gives 25. Characters outside A to Z
     * give other numbers; for example, lowercase 'a' gives 32.
     */
    private static int letterToAlphabetPos(char aChar){
        return (int)aChar - 65;
    }

    /**
     * Each character becomes its number, and the numbers are joined as decimal text, so letters
     * from K on add two digits. Example: "BCDEFGHI" turns into "12345678", which must equal the
     * serial. The digits after the first eight must then form a valid yyyyMMdd date.
     */
    private boolean validateKey(String keyInput) {
        StringBuilder result = new StringBuilder();

        // Converts from letters to numbers, A=0, Z=25, etc.
        for (int i = 0; i < keyInput.length(); i++) {
            result.append(letterToAlphabetPos(keyInput.charAt(i)));
        }

        String newInput = result.toString();
        // Positions are counted in the converted digit string, not in the typed letters. The split
        // therefore only lines up with the key boxes when every letter maps to a single digit.
        String serialInput = newInput.substring(0, 8);
        String dateInput = newInput.substring(8);

        return serialInput.equals(serialNumber) && isValidDate(dateInput);
    }

    /**
     * Static and holding only a weak reference, so a pending task does not keep a finished
     * activity in memory; each callback does nothing if the activity is gone.
     */
    public static class WaitTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<KeyActivity> wrActivity;

        private WaitTask(KeyActivity activity) {
            wrActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            KeyActivity activity = wrActivity.get();
            if (activity != null) {
                activity.waitDialog.show();
            }
        }

        /**
         * Checks the application's write flag in a tight loop with no sleep. Returning normally
         * leads to onPostExecute; a cancel from the five-second handler ends the loop instead.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            KeyActivity activity = wrActivity.get();
            if (activity != null) {
                // Polls until the key write is confirmed or the task is cancelled
                do {
                    if (activity.mApp.getDidWrite()) {
                        return null;
                    }
                } while (!isCancelled());
                activity.waitDialog.dismiss();
            }
            return null;
        }

        /**
         * Clears the application's write flag, so the next key update starts from an unconfirmed
         * state. It then shows the success text and records its colour, visibility and date text
         * in the shadow fields for onConfigurationChanged.
         */
        @Override
        protected void onPostExecute(Void voids) {
            KeyActivity activity = wrActivity.get();
            if (activity != null) {
                activity.waitDialog.dismiss();
                activity.mApp.resetDidWrite();
                activity.tvValidation.setVisibility(View.VISIBLE);
                activity.tvNewDate.setVisibility(View.VISIBLE);

                // Parses the part of the entered key after its first eight characters as a basic
                // ISO date. It then shows it in the device locale's short date style.
                DateTimeFormatter isoDate = DateTimeFormatter.BASIC_ISO_DATE;
                LocalDate date = LocalDate.parse(activity.input.substring(8), isoDate);
                DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT);
                activity.tvValidation.setText("Key Successfully Validated");
                activity.tvValidation.setTextColor(ContextCompat.getColor(activity, R.color.green));
                activity.lastValidationTextColor = activity.tvValidation.getCurrentTextColor();
                activity.wasTextVisible = true;
                String newDate = date.format(dateFormatter);
                activity.tvNewDate.setText("New Expiration Date: " + newDate);
                activity.lastExpDate = activity.tvNewDate.getText().toString();
                activity.wasDateVisible = true;
            }
        }

        /**
         * Runs instead of onPostExecute after the timeout cancel. It shows a red error, hides the
         * date label and records both in the shadow fields. The write flag is not reset on this
         * path.
         */
        @Override
        protected void onCancelled(Void voids) {
            KeyActivity activity = wrActivity.get();
            if (activity != null) {
                activity.waitDialog.dismiss();
                activity.tvValidation.setVisibility(View.VISIBLE);
                activity.tvNewDate.setVisibility(View.INVISIBLE);
                activity.tvValidation.setText("Error Validating Key");
                activity.tvValidation.setTextColor(ContextCompat.getColor(activity, R.color.red));
                activity.lastValidationTextColor = activity.tvValidation.getCurrentTextColor();
                activity.wasTextVisible = true;
                activity.wasDateVisible = false;
            }
        }
    }

    /**
     * Each navigation method finishes this activity after starting the next one, so going back
     * does not return to the key screen.
     */
    private void gotoControlActivity() {
        Intent controlIntent = new Intent(this, ControlActivity.class);
        startActivity(controlIntent);
        finish();
    }

    private void gotoSetupActivity() {
        Intent setupIntent = new Intent(this, SetupActivity.class);
        startActivity(setupIntent);
        finish();
    }

    /**
     * The fromKey extra lets the status screen know it was opened from here; both refresh and
     * cancel come through this method.
     */
    private void gotoStatusActivity() {
        Intent statusIntent = new Intent(this, StatusActivity.class);
        statusIntent.putExtra("fromKey", true);
        startActivity(statusIntent);
        finish();
    }

    /**
     * The connecting dialog is dismissed before the alert is posted to the UI thread. Retry starts
     * a new connect and shows the connecting dialog again. A twenty-second delayed dismiss is the
     * fallback, so that dialog cannot stay up if no callback arrives.
     */
    @Override
    public void dismissOnTimeout() {
        connectingDialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(KeyActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Timed Out")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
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
     * Same flow as dismissOnTimeout, with a different message.
     */
    @Override
    public void dismissOnFail() {
        connectingDialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(KeyActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Failed")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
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
     * Connecting unlocks the first key box and the control and setup buttons. The later boxes stay
     * locked until the text watchers unlock them.
     */
    @Override
    public void dismissOnConnect() {
        connectingDialog.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                keyBox1.setEnabled(true);
                wasKb1Enabled = true;

                controlButton.setEnabled(true);
                controlButton.setBackgroundResource(R.drawable.adjust_height);
                wasControlEnabled = true;

                setUpButton.setEnabled(true);
                setUpButton.setBackgroundResource(R.drawable.settings);
                wasSetUpEnabled = true;
            }
        });
    }

    /**
     * Besides offering a reconnect, it clears all five boxes and their cached text, disables every
     * entry control, and hides both result labels. The shadow flags are reset too, so a later
     * configuration change does not bring any of it back.
     */
    @Override
    public void connectionLost() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(KeyActivity.this)
                        .setCancelable(false)
                        .setTitle("Error")
                        .setMessage("Connection Lost")
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Reconnect", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                                connectingDialog.show();
                                mApp.connect();
                                waitHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectingDialog.dismiss();
                                    }
                                }, 20000);
                                // Set after connect is called; onResume clears it again when this
                                // screen returns.
                                mApp.setReconnect(true);
                            }
                        })
                        .create()
                        .show();

                controlButton.setEnabled(false);
                controlButton.setBackgroundResource(R.drawable.adjust_height_gray);
                wasControlEnabled = false;

                setUpButton.setEnabled(false);
                setUpButton.setBackgroundResource(R.drawable.settings_gray);
                wasSetUpEnabled = false;

                // Clearing the text fires the text watchers. Because keyBox1 is emptied first,
                // their recomputation disables the done button.
                keyBox1.setText("");
                keyBox1.setEnabled(false);
                lastKb1 = "";
                wasKb1Enabled = false;

                keyBox2.setText("");
                keyBox2.setEnabled(false);
                lastKb2 = "";
                wasKb2Enabled = false;

                keyBox3.setText("");
                keyBox3.setEnabled(false);
                lastKb3 = "";
                wasKb3Enabled = false;

                keyBox4.setText("");
                keyBox4.setEnabled(false);
                lastKb4 = "";
                wasKb4Enabled = false;

                checksumBox.setText("");
                checksumBox.setEnabled(false);
                lastCs = "";
                wasCsbEnabled = false;

                tvValidation.setVisibility(View.INVISIBLE);
                tvNewDate.setVisibility(View.INVISIBLE);
                wasTextVisible = false;
                wasDateVisible = false;
            }
        });
    }
}
