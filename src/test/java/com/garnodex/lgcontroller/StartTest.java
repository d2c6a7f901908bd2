/*
 * Covers the status screen's start-up checks. These include that the app object is MainApp, that
 * Bluetooth permissions are asked first and location second, and the exits when Bluetooth is
 * missing or off. They also cover the location services prompt and the app settings page opened
 * when a permission is denied or its request is cut short. Answers are fed back either as the
 * result of the started permission request activity or by calling onRequestPermissionsResult
 * directly. PermissionsHelper is also tested on its own for how it reads a pair of names and
 * results.
 */
package com.garnodex.lgcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** Answers the screen's pending permission request, as the system does. */
    private static void answer(StatusActivity status, String[] permissions, int... results) {
        // The system permission request shows up as a started activity for result, and its intent
        // is passed back so the result matches that request.
        Intent request = shadowOf(status).getNextStartedActivityForResult().intent;
        // The extras use the platform's permission request keys, so the result is delivered as an
        // ordinary permission answer.
        shadowOf(status).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void opensTheStatusScreenAndAsksForBluetoothThenLocation() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locationOn(true);
        StatusActivity status = launch(StatusActivity.class).get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);
        assertEquals("connect", status.findViewById(R.id.bt_refresh).getTag());
        assertFalse("the location request made beside Bluetooth's is not taken for its answer",
                status.isFinishing());

        String[] bluetooth = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        // Grants the permissions on the shadow application before answering, so checks the screen
        // makes after the answer see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(bluetooth);
        answer(status, bluetooth, GRANTED, GRANTED);
        PermissionsRequest location = shadowOf(status).getLastRequestedPermission();
        // The location request follows the Bluetooth answer under request code 102, asking for
        // fine and then coarse location, in that order.
        assertEquals(102, location.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, location.requestedPermissions);

        grantAll();
        answer(status, location.requestedPermissions, GRANTED, GRANTED);
        // Granting both location permissions is saved in preferences, and the screen stays open.
        assertTrue(MySharedPrefrences.getLocationPermissionsGranted(status));
        assertFalse(status.isFinishing());
    }

    /**
     * Checks the latest dialog's message, presses its positive button and expects the screen to be
     * finishing after the idle.
     */
    private static void exits(StatusActivity status, String message) {
        Dialog dialog = latestDialog();
        assertEquals(message, message(dialog));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(status.isFinishing());
    }

    @Test
    public void leavesWithoutBluetooth() {
        locationOn(true);
        grantAll();
        // Unsupported Bluetooth is checked first. The second launch then has a supported adapter
        // that this test never enables, which gives the turn-on message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        exits(launch(StatusActivity.class).get(), "Device does not support Bluetooth!");

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        exits(launch(StatusActivity.class).get(), "Bluetooth must be turned on in order for app to work!");
    }

    @Test
    public void asksForLocationServices() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        grantAll();
        // Bluetooth and the permissions are ready, so location being off is the only check left to
        // fail.
        locationOn(false);
        StatusActivity status = launch(StatusActivity.class).get();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("Location Services must be turned on in order for app to work!", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK opens the system location settings and closes the screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(status).getNextStartedActivity().getAction());
        assertTrue(status.isFinishing());
    }

    @Test
    public void aDeniedPermissionOpensTheAppsSettings() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locationOn(true);
        StatusActivity status = launch(StatusActivity.class).get();
        // Only one of the two permissions is denied, which shows that a partial denial is enough
        // to send the user to the settings.
        status.onRequestPermissionsResult(102, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{GRANTED, DENIED});
        Intent settings = shadowOf(status).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent's data names this app's package, so the app's own details page is
        // the one that opens.
        assertEquals("package:com.garnodex.lgcontroller", settings.getDataString());
        assertTrue(status.isFinishing());
    }

    @Test
    public void anInterruptedPermissionRequestOpensTheAppsSettings() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        locationOn(true);
        StatusActivity status = launch(StatusActivity.class).get();
        // An empty names array with no results stands for a request that ended without an answer,
        // and it is handled like a denial.
        answer(status, new String[0]);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(status).getNextStartedActivity().getAction());
        assertTrue(status.isFinishing());
    }

    @Test
    public void permissionResults() {
        // Permissions and results are paired by index, so BLUETOOTH_SCAN is granted and
        // BLUETOOTH_CONNECT is denied.
        PermissionsHelper results = new PermissionsHelper(
                new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{GRANTED, DENIED});
        assertTrue(results.isPermissionGranted(Manifest.permission.BLUETOOTH_SCAN));
        assertFalse(results.isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT));
        assertFalse("absent is not granted", results.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION));
        // arePermissionsGranted is false here because one of the two listed permissions is denied;
        // with only the granted one it returns true.
        assertFalse(results.arePermissionsGranted(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT));
        assertTrue(results.arePermissionsGranted(Manifest.permission.BLUETOOTH_SCAN));
    }
}
