package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: puts the phone in the state a test needs and runs the app's clock and
 * background work.
 */
public abstract class Harness {
    static final String ADDRESS = "00:11:22:33:44:55";

    /** The app's listeners are static, and Robolectric keeps statics and saved preferences. */
    @Before
    public void freshStart() {
        for (String file : new String[]{"lg_controls", "lg_BtPermissions", "lg_LocPermissions"}) {
            app().getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().commit();
        }
        MainApp.callback = null;
        MainApp.connectionCallback = null;
        MainApp.connectionCallbackStatus = null;
        MainApp.serviceCallback = null;
    }

    static MainApp app() {
        return (MainApp) RuntimeEnvironment.getApplication();
    }

    /** Bluetooth on, location services on, and every permission the app asks for granted. */
    static void phoneReady() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locationOn(true);
        grantAll();
    }

    static void grantAll() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void locationOn(boolean on) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        return Robolectric.buildActivity(type).setup();
    }

    /** Opens the screen that the activity last started, as the system would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Launches the app on a ready phone with the lift advertising, and lets it scan and connect. */
    static ActivityController<StatusActivity> connected(LiftController lift) throws InterruptedException {
        phoneReady();
        lift.advertise();
        ActivityController<StatusActivity> status = launch(StatusActivity.class);
        scan(status.get());
        idleFor(4500);
        idle();
        return status;
    }

    /** Waits out the status screen's 5 s scan. */
    static void scan(StatusActivity status) throws InterruptedException {
        finish(ReflectionHelpers.getField(status, "discoveryTask"));
    }

    /** Runs what is due on the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on by ms, running what falls due. */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits, in real time, for a task whose work runs off the main thread. */
    static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        idle();
    }

    /** Waits, in real time, until work off the main thread has brought about the condition. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** What a dialog says: its wait text, or its message. */
    static String message(Dialog dialog) {
        TextView wait = dialog.findViewById(R.id.dialog_text);
        if (wait != null) {
            return String.valueOf(wait.getText());
        }
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    static String text(Dialog dialog, int id) {
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    static boolean enabled(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view.isEnabled();
    }
}
