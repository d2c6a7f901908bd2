package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest extends Harness {

    /**
     * Checks the tag before clicking, so a click never starts a connection when a refresh was
     * meant; the test fails instead.
     */
    private static void refresh(StatusActivity status) {
        assertEquals("refresh", status.findViewById(R.id.bt_refresh).getTag());
        status.findViewById(R.id.bt_refresh).performClick();
    }

    /**
     * The screen keeps its pending task in a private field named waitTask, and reflection reads it
     * so the test waits on the same task the screen started.
     */
    private static AsyncTask<?, ?, ?> waitTask(StatusActivity status) {
        return ReflectionHelpers.getField(status, "waitTask");
    }

    @Test
    public void refreshShowsTheControllersNewValues() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        // These values are changed after connecting, so the 55 and Motor 2 shown below can only
        // come from the refresh, not from the first status read.
        lift.charge = 55;
        lift.error = 2;

        refresh(status);
        // The wait dialog must already be up right after the click, before the task is waited on.
        assertEquals("Sending Command, Please Wait…", message(latestDialog()));
        assertTrue(latestDialog().isShowing());
        finish(waitTask(status));
        assertEquals("Refresh Successful", text(status, R.id.refresh_text));
        assertEquals("55", text(status, R.id.battery_value));
        // Error code 2 is shown as the label Motor 2; StatusTest checks the full table of codes
        // and labels.
        assertEquals("Motor 2", text(status, R.id.err_value));
    }

    @Test
    public void aRefreshWithoutReplyFails() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        lift.answers = false;

        refresh(status);
        // Advances the clock 5000 ms before waiting on the task, so the no-reply path has had time
        // to run out.
        idleFor(5000);
        finish(waitTask(status));
        assertEquals("Refresh Failed", text(status, R.id.refresh_text));
    }

    @Test
    public void theConnectButtonConnectsToTheScannedController() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        // Dropping the link turns the same button into its connect role, as the tag check shows.
        lift.drop();
        assertEquals("connect", status.findViewById(R.id.bt_refresh).getTag());

        status.findViewById(R.id.bt_refresh).performClick();
        // idleFor(4500) followed by idle() is the same wait ScanTest uses before it expects a
        // connection; the lift is only checked after it.
        idleFor(4500);
        idle();
        assertTrue(lift.isConnected());
        assertEquals("refresh", status.findViewById(R.id.bt_refresh).getTag());
        // Once the link is back, the button regains its refresh tag and the settings button is
        // enabled again.
        assertTrue(enabled(status, R.id.bt_settings));
    }
}
