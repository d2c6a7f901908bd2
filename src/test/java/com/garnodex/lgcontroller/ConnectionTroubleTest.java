/*
 * Checks what the app does when a link is dropped, refused, or never answered. Each case checks
 * the alert shown, that the controls grey out, that the refresh button carries the tag "connect",
 * and what the alert's neutral button then brings. The helpers shows and press keep these checks
 * alike across the status, control, setup and key screens, and greyedOut covers the status screen.
 */
package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTroubleTest extends Harness {

    /**
     * Returns the dialog so the caller can press one of its buttons.
     */
    private static AlertDialog shows(String message) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, message(dialog));
        return dialog;
    }

    /**
     * idle runs what the click posted to the main thread.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static void greyedOut(StatusActivity status) {
        assertFalse(enabled(status, R.id.bt_height));
        assertFalse(enabled(status, R.id.bt_settings));
        assertEquals("connect", status.findViewById(R.id.bt_refresh).getTag());
    }

    @Test
    public void aLostLinkGreysTheScreenAndReconnectScansAgain() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        lift.drop();
        AlertDialog lost = shows("Connection Lost");
        greyedOut(status);

        press(lost, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Searching for devices, Please Wait…", message(latestDialog()));
        // The same waits as Harness.connected: the scan, then 4500 ms of clock for the connection.
        scan(status);
        idleFor(4500);
        idle();
        assertTrue(lift.isConnected());
        assertTrue(enabled(status, R.id.bt_height));
    }

    @Test
    public void aRefusedConnectionFailsAndRetryScansAgain() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        // Refuses from the start, so the connection after the first scan fails.
        lift.link = LiftController.Link.REFUSE;
        phoneReady();
        lift.advertise();
        StatusActivity status = launch(StatusActivity.class).get();
        scan(status);
        idleFor(4500);
        idle();
        AlertDialog failed = shows("Connection Failed");
        greyedOut(status);

        // Accepts again before Retry, so the new scan ends in a connection.
        lift.link = LiftController.Link.ACCEPT;
        press(failed, AlertDialog.BUTTON_NEUTRAL);
        scan(status);
        idleFor(4500);
        idle();
        assertTrue(lift.isConnected());
    }

    @Test
    public void anUnansweredConnectFailsAfterItsWait() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        lift.drop();
        lift.link = LiftController.Link.IGNORE;
        // From the greyed status screen, refresh goes to connecting without a scan being waited
        // for.
        status.findViewById(R.id.bt_refresh).performClick();
        // At 19,900 ms the Connecting wait is still up; 100 ms more, 20,000 ms in all, brings
        // Connection Failed.
        idleFor(19900);
        assertEquals("connects once, 4.5 s on", "Connecting, Please Wait…", message(latestDialog()));
        idleFor(100);
        shows("Connection Failed");
        assertFalse(lift.isConnected());
        greyedOut(status);
    }

    @Test
    public void anUnansweredReconnectTimesOut() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        status.findViewById(R.id.bt_height).performClick();
        ControlActivity control = next(status, ControlActivity.class).get();
        lift.drop();
        lift.link = LiftController.Link.IGNORE;
        press(shows("Connection Lost"), AlertDialog.BUTTON_NEUTRAL);
        // After Reconnect on the control screen, 16,000 ms of clock with no answer is enough for
        // Connection Timed Out.
        idleFor(16000);
        shows("Connection Timed Out");
        assertFalse(enabled(control, R.id.bt_up));
    }

    /** The link drops while the screen is open: it says so, greys out, and Reconnect connects. */
    private static void losesAndRegains(Activity screen, LiftController lift, int control) {
        lift.drop();
        AlertDialog lost = shows("Connection Lost");
        assertFalse(enabled(screen, control));
        // With the lift still accepting, Reconnect links again within press's idle, with no clock
        // run on.
        press(lost, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(lift.isConnected());
        assertTrue(enabled(screen, control));
    }

    @Test
    public void theOpenScreenHearsOfTheConnection() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        status.findViewById(R.id.bt_height).performClick();
        ControlActivity control = next(status, ControlActivity.class).get();
        losesAndRegains(control, lift, R.id.bt_up);

        control.findViewById(R.id.bt_settings).performClick();
        SetupActivity setup = next(control, SetupActivity.class).get();
        // Lets the read that the setup screen starts on opening end before the link is dropped.
        finish(ReflectionHelpers.getField(setup, "waitTask"));
        losesAndRegains(setup, lift, R.id.activate_et_surge_wait);

        // The setup screen's refresh opens the status screen, whose update button leads to the key
        // screen.
        setup.findViewById(R.id.bt_refresh).performClick();
        StatusActivity again = next(setup, StatusActivity.class).get();
        again.findViewById(R.id.bt_update).performClick();
        KeyActivity key = next(again, KeyActivity.class).get();
        losesAndRegains(key, lift, R.id.bt_settings);
    }
}
