package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends Harness {

    /** A device that advertises a service other than the controllers'. */
    private static void speakerAdvertises() {
        BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(speaker).setName("Speaker");
        byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, 8, 0x09, 'S', 'p', 'e', 'a', 'k', 'e', 'r'};
        // The result is added to the default adapter's shadow scanner with an RSSI of -40, so it
        // sits beside the controllers' results when the app scans.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(speaker, ScanRecord.parseFromBytes(advertisement), -40, 0));
    }

    @Test
    public void connectsToTheOnlyControllerFoundAndSavesItsName() throws Exception {
        phoneReady();
        LiftController lift = new LiftController("Lift A", ADDRESS);
        lift.advertise();
        speakerAdvertises();
        StatusActivity status = launch(StatusActivity.class).get();
        // Once the phone is ready, the screen starts searching on its own and shows the wait
        // dialog first.
        assertEquals("Searching for devices, Please Wait…", message(latestDialog()));

        scan(status);
        // Only the controller ends up in the device list; the speaker's advertisement is left out.
        assertEquals(1, app().getDevices().size());
        // The split waits pin down the timing: at 4400 ms the lift is not yet connected, but after
        // another 100 ms and an idle it is.
        idleFor(4400);
        assertFalse(lift.isConnected());
        idleFor(100);
        idle();
        assertTrue(lift.isConnected());
        // The connected controller's name is stored as the saved device for later scans.
        assertEquals("Lift A", MySharedPrefrences.getLiteGaitDeviceID(status));
    }

    @Test
    public void noneFoundThenRetryScansAgain() throws Exception {
        phoneReady();
        StatusActivity status = launch(StatusActivity.class).get();
        scan(status);
        AlertDialog notFound = (AlertDialog) latestDialog();
        assertEquals("No LiteGait Devies Found", message(notFound));

        LiftController lift = new LiftController("Lift A", ADDRESS);
        // The lift starts advertising only after the first scan found nothing, so finding it
        // proves that the retry ran a new scan.
        lift.advertise();
        notFound.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        scan(status);
        idleFor(4500);
        idle();
        assertTrue(lift.isConnected());
    }

    /** Bluetooth comes on after the screen opened, so the test runs the scan's steps itself. */
    private static StatusActivity scanned(LiftController... lifts) {
        locationOn(true);
        grantAll();
        StatusActivity status = launch(StatusActivity.class).get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (LiftController lift : lifts) {
            lift.advertise();
        }
        // Clears the device list before discovering, so the list holds only the lifts advertised
        // above.
        app().clearDevices();
        app().startDiscoveringDevices();
        return status;
    }

    private static String nameAt(int index) {
        // Maps a list index to the device's name, so a test can check which controller an index
        // points at.
        return app().getDevices().get(index).getBluetoothDevice().getName();
    }

    @Test
    public void theSavedControllerIsChosenWhereverItIsInTheList() {
        // Lift C is saved before scanning and advertised last, so the match has to look past the
        // first entries in the list.
        MySharedPrefrences.setLiteGaitDeviceID(app(), "Lift C");
        LiftController a = new LiftController("Lift A", "00:00:00:00:00:0A");
        LiftController b = new LiftController("Lift B", "00:00:00:00:00:0B");
        LiftController c = new LiftController("Lift C", "00:00:00:00:00:0C");
        StatusActivity status = scanned(a, b, c);
        assertTrue(status.containsOldDevice);
        assertEquals("Lift C", nameAt(status.oldDeviceIndex));

        // Calls the discovery task's completion directly, as the screen would after a scan, which
        // starts the connection to the chosen controller.
        new StatusActivity.DiscoveryTask(status).onPostExecute(null);
        idleFor(4500);
        idle();
        assertTrue(c.isConnected());
        // Only the saved controller connects; Lift A, first in the list, stays disconnected.
        assertFalse(a.isConnected());
    }

    @Test
    public void onlyTheSavedNameMatches() {
        StatusActivity status = scanned(new LiftController("Lift A", "00:00:00:00:00:0A"),
                new LiftController("Lift B", "00:00:00:00:00:0B"));
        assertFalse("nothing saved", status.containsOldDevice);

        MySharedPrefrences.setLiteGaitDeviceID(app(), "Lift B");
        // onDiscovery reruns the match against the same list after the saved name changes, so each
        // call reflects the preference at that moment.
        status.onDiscovery();
        assertTrue(status.containsOldDevice);
        assertEquals("Lift B", nameAt(status.oldDeviceIndex));

        MySharedPrefrences.setLiteGaitDeviceID(app(), "Lift Z");
        status.onDiscovery();
        assertFalse(status.containsOldDevice);
        // With no match the index goes back to 0 instead of keeping Lift B's position, and the app
        // still records the saved name Lift Z in oldDevice.
        assertEquals(0, status.oldDeviceIndex);
        assertEquals("Lift Z", app().oldDevice);
    }
}
