/*
 * Covers the chooser dialog that opens when a scan finds two controllers. It checks the rows, the
 * connect button that stays off until a row is tapped, and that only the chosen controller is
 * linked. It also checks the wait when that controller's services come late, the path back to the
 * chooser after a failure, and refresh and cancel. The helpers rows and tap reach the list through
 * its adapter and build each row view fresh, with no view to reuse.
 */
package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChooseTest extends Harness {
    private static final String A = "00:00:00:00:00:0A";
    private static final String B = "00:00:00:00:00:0B";

    /** Each row's address and the name it shows. */
    private static Map<String, String> rows(DeviceDialog chooser) {
        // Keyed by the address shown, so row order does not matter; two rows with one address
        // would collapse into one entry.
        ListView list = chooser.findViewById(R.id.device_list);
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(String.valueOf(((TextView) row.findViewById(R.id.device_address)).getText()),
                    String.valueOf(((TextView) row.findViewById(R.id.device_name)).getText()));
        }
        return rows;
    }

    /**
     * Matches on each item's toString; if no item matches, nothing is clicked, and the position
     * doubles as the row id.
     */
    private static void tap(DeviceDialog chooser, String address) {
        ListView list = chooser.findViewById(R.id.device_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(address)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    @Test
    public void theUserChoosesAmongSeveralControllers() throws Exception {
        phoneReady();
        LiftController a = new LiftController("Lift A", A);
        // An empty name is listed as Unknown Device.
        LiftController b = new LiftController("", B);
        a.advertise();
        b.advertise();
        StatusActivity status = launch(StatusActivity.class).get();
        scan(status);

        DeviceDialog chooser = (DeviceDialog) latestDialog();
        assertTrue(chooser.isShowing());
        Map<String, String> expected = new HashMap<>();
        expected.put(A, "Lift A");
        expected.put(B, "Unknown Device");
        assertEquals(expected, rows(chooser));
        View connect = chooser.findViewById(R.id.bt_connect);
        assertFalse(connect.isEnabled());

        tap(chooser, B);
        assertTrue(connect.isEnabled());
        connect.performClick();
        assertFalse(chooser.isShowing());
        idle();
        // The connection work runs off the main thread, so this waits in real time until
        // getDidRefreshStatus reads false before the serial is checked.
        until(() -> !app().getDidRefreshStatus());
        assertTrue(b.isConnected());
        assertFalse(a.isConnected());
        assertEquals("10203040", text(status, R.id.serial_value));
    }

    /** Two controllers found: the chooser opens and the user connects to the one given. */
    private static StatusActivity choose(LiftController lift) throws InterruptedException {
        phoneReady();
        lift.advertise();
        // A second controller makes the scan find two, so the chooser opens; with one, as in
        // Harness.connected, the app connects without asking.
        new LiftController("Lift B", B).advertise();
        StatusActivity status = launch(StatusActivity.class).get();
        scan(status);
        DeviceDialog chooser = (DeviceDialog) latestDialog();
        tap(chooser, A);
        chooser.findViewById(R.id.bt_connect).performClick();
        idle();
        return status;
    }

    @Test
    public void aSlowControllerIsWaitedForOnceItsServicesAreKnown() throws Exception {
        LiftController a = new LiftController("Lift A", A);
        a.discoveryMs = 6000;
        StatusActivity status = choose(a);
        idleFor(6000);
        until(() -> "10203040".equals(text(status, R.id.serial_value)) && !latestDialog().isShowing());
        // The last wait dialog shown, now closed, was the command wait, so the app waited on the
        // slow controller instead of failing.
        assertEquals("Sending Command, Please Wait…", message(latestDialog()));
    }

    @Test
    public void aFailedChoiceIsRetriedThroughTheChooser() throws Exception {
        LiftController a = new LiftController("Lift A", A);
        StatusActivity status = choose(a);
        until(() -> "10203040".equals(text(status, R.id.serial_value)));
        a.drop();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        scan(status);
        // Set after the scan but before Connect, so controller A is still listed yet refuses the
        // link.
        a.link = LiftController.Link.REFUSE;
        DeviceDialog chooser = (DeviceDialog) latestDialog();
        tap(chooser, A);
        chooser.findViewById(R.id.bt_connect).performClick();
        idle();
        AlertDialog failed = (AlertDialog) latestDialog();
        assertEquals("Connection Failed", message(failed));

        // Both controllers still advertise, so the retry's scan opens the chooser again.
        failed.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        scan(status);
        assertTrue(latestDialog() instanceof DeviceDialog);
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void refreshListsANewScanAndCancelCloses() {
        locationOn(true);
        grantAll();
        StatusActivity status = launch(StatusActivity.class).get();
        // Bluetooth is switched on only after launch, and the scan is then driven by hand: clear
        // the list, start discovery, and call onPostExecute directly so the chooser opens without
        // the 5 s background wait.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new LiftController("Lift A", A).advertise();
        new LiftController("Lift B", B).advertise();
        app().clearDevices();
        app().startDiscoveringDevices();
        new StatusActivity.DiscoveryTask(status).onPostExecute(null);
        DeviceDialog chooser = (DeviceDialog) latestDialog();
        assertEquals(2, rows(chooser).size());

        new LiftController("Lift C", "00:00:00:00:00:0C").advertise();
        // Refresh scans again; 1000 ms of clock is enough here for the third controller to appear
        // by name.
        chooser.findViewById(R.id.bt_refresh_devices).performClick();
        idleFor(1000);
        assertEquals("Lift C", rows(chooser).get("00:00:00:00:00:0C"));
        assertEquals(3, rows(chooser).size());

        chooser.findViewById(R.id.bt_cancel).performClick();
        assertFalse(chooser.isShowing());
    }
}
