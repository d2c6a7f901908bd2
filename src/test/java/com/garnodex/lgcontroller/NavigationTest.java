/*
 * Checks how the screens lead to each other. Back on the status screen ends both the link and the
 * screen. A chain of button presses moves among the status, control, setup and key screens and
 * checks which screen finishes behind each one.
 */
package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends Harness {

    @Test
    public void backOnTheStatusScreenDisconnectsAndLeaves() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        // A back press that disconnects on purpose must not be reported as a lost link.
        status.onBackPressed();
        idle();
        assertFalse(lift.isConnected());
        assertFalse(app().getIsConnected());
        assertTrue(status.isFinishing());
        assertNotEquals("Connection Lost", message(latestDialog()));
    }

    /**
     * Presses the button and opens the screen it starts, waiting out a read it asks for. Only the
     * status screen stays open behind the next one.
     */
    private static <T extends Activity> T press(Activity from, int button, Class<T> to) throws Exception {
        from.findViewById(button).performClick();
        T screen = next(from, to).get();
        // && binds tighter than ||: a setup screen is always waited on, and a status screen only
        // when it is reached from the key screen.
        if (screen instanceof SetupActivity || screen instanceof StatusActivity && from instanceof KeyActivity) {
            finish(ReflectionHelpers.getField(screen, "waitTask"));
        }
        // Every screen but the status screen finishes when it opens the next one.
        assertEquals(!(from instanceof StatusActivity), from.isFinishing());
        return screen;
    }

    @Test
    public void theScreensReachEachOther() throws Exception {
        StatusActivity status = connected(new LiftController("Lift A", ADDRESS)).get();
        ControlActivity control = press(status, R.id.bt_height, ControlActivity.class);
        SetupActivity setup = press(control, R.id.bt_settings, SetupActivity.class);
        control = press(setup, R.id.bt_height, ControlActivity.class);
        status = press(control, R.id.bt_done, StatusActivity.class);
        setup = press(status, R.id.bt_settings, SetupActivity.class);
        status = press(setup, R.id.bt_refresh, StatusActivity.class);
        control = press(status, R.id.bt_height, ControlActivity.class);
        status = press(control, R.id.bt_refresh, StatusActivity.class);

        KeyActivity key = press(status, R.id.bt_update, KeyActivity.class);
        // The serial read on connecting travels to the key screen as the serial extra.
        assertEquals("10203040", key.getIntent().getStringExtra("serial"));
        control = press(key, R.id.bt_height, ControlActivity.class);
        status = press(control, R.id.bt_done, StatusActivity.class);
        key = press(status, R.id.bt_update, KeyActivity.class);
        setup = press(key, R.id.bt_settings, SetupActivity.class);
        status = press(setup, R.id.bt_refresh, StatusActivity.class);
        key = press(status, R.id.bt_update, KeyActivity.class);
        // Cancel and refresh on the key screen both return to a status screen whose read has
        // ended, as its refresh text shows.
        status = press(key, R.id.bt_cancel, StatusActivity.class);
        assertEquals("Refresh Successful", text(status, R.id.refresh_text));
        key = press(status, R.id.bt_update, KeyActivity.class);
        status = press(key, R.id.bt_refresh, StatusActivity.class);
        assertEquals("Refresh Successful", text(status, R.id.refresh_text));
    }
}
