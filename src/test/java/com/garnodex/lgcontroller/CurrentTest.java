/*
 * Checks the motor-current dialog on the setup screen: the start command, readings replaced as
 * they arrive, and a stop command on OK after which the values stay put. It also checks the error
 * shown when the controller's services are not yet known or no readings come. It builds on
 * SetupTest's setup and waitFor.
 */
package com.garnodex.lgcontroller;

import static com.garnodex.lgcontroller.SetupTest.setup;
import static com.garnodex.lgcontroller.SetupTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CurrentTest extends Harness {

    @Test
    public void showsMotorCurrentsAsTheyArriveUntilOk() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        SetupActivity setup = setup(connected(lift).get());
        // The setup screen's own opening read ends before Current is pressed.
        waitFor(setup, "waitTask");

        setup.findViewById(R.id.bt_current).performClick();
        // The command is sent as the button is clicked, before any idle.
        assertEquals("start_current", lift.received.get(lift.received.size() - 1));
        waitFor(setup, "startCurrentTask");
        AlertDialog currents = ReflectionHelpers.getField(setup, "currentDialog");
        assertTrue(currents.isShowing());
        assertEquals("1.1", text(currents, R.id.m1_current_value));
        assertEquals("1.6", text(currents, R.id.m2_current_value));
        // One 250 ms step of clock brings the next reading, with each motor's value up by 0.1.
        idleFor(250);
        assertEquals("1.2", text(currents, R.id.m1_current_value));
        assertEquals("1.7", text(currents, R.id.m2_current_value));

        currents.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(currents.isShowing());
        assertEquals("stop_current", lift.received.get(lift.received.size() - 1));
        waitFor(setup, "stopCurrentTask");
        // A further second of clock leaves 1.2, so no reading is shown after the stop.
        idleFor(1000);
        assertEquals("1.2", text(currents, R.id.m1_current_value));
    }

    @Test
    public void currentsAskedForBeforeTheServicesAreKnownGiveAnError() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        // Services come 3000 ms late and Current is pressed at once, so the start command is never
        // sent.
        lift.discoveryMs = 3000;
        SetupActivity setup = setup(connected(lift).get());
        setup.findViewById(R.id.bt_current).performClick();
        idleFor(5000);
        waitFor(setup, "startCurrentTask");
        assertEquals("Error receiving current values!", message(latestDialog()));
        assertFalse(lift.received.contains("start_current"));
    }

    @Test
    public void noReadingsGiveAnError() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        SetupActivity setup = setup(connected(lift).get());
        waitFor(setup, "waitTask");
        // Silenced only after the opening read, so only the current readings go unanswered.
        lift.answers = false;

        setup.findViewById(R.id.bt_current).performClick();
        idleFor(5000);
        waitFor(setup, "startCurrentTask");
        assertEquals("Error receiving current values!", message(latestDialog()));
        AlertDialog currents = ReflectionHelpers.getField(setup, "currentDialog");
        assertFalse(currents.isShowing());
    }
}
