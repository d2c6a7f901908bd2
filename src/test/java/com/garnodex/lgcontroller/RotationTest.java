/*
 * Rotates each screen to landscape and checks what survives: the status values and band colours,
 * the height screen's enabled or greyed buttons, the setup screen's read values and an unsent
 * edit, and the typed key. Each screen is reached as a user reaches it, by clicking from a
 * connected status screen and taking the next started activity. rotate both triggers the
 * configuration change and proves the views were rebuilt, so every later assertion reads from new
 * views.
 */
package com.garnodex.lgcontroller;

import static com.garnodex.lgcontroller.KeyTest.BOXES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Each screen handles its own rotation: the layout is inflated again and its state restored. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest extends Harness {

    /**
     * Every rotated screen must have a view with id bt_refresh; in a layout without one, both
     * lookups return null and the identity assertion fails.
     */
    private static <T extends Activity> T rotate(ActivityController<T> screen) {
        View before = screen.get().findViewById(R.id.bt_refresh);
        // The '+land' qualifier is added before the change, so the recreated activity loads
        // landscape resources. It stays set, so a second rotate in the same test runs while
        // already in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        // Comparing object identity before and after proves the activity rebuilt its views rather
        // than keeping the old ones.
        assertTrue("the layout was inflated again", before != screen.get().findViewById(R.id.bt_refresh));
        return screen.get();
    }

    /**
     * Clicks a button on the current screen and returns the controller of the activity it started,
     * so the test can rotate that same screen later.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        return next(from, type);
    }

    /**
     * Returns the drawable resource id the button's background was loaded from, which tells a
     * normal icon from a grey or cancel one without comparing images.
     */
    private static int image(Activity screen, int button) {
        return shadowOf(screen.findViewById(button).getBackground()).getCreatedFromResId();
    }

    /**
     * Casts the layout's background to ColorDrawable; a layout with any other drawable makes the
     * cast throw.
     */
    private static int background(Activity screen, int layout) {
        return ((ColorDrawable) screen.findViewById(layout).getBackground()).getColor();
    }

    @Test
    public void theStatusScreenKeepsItsValuesColoursAndButtons() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        // A charge of 30 falls in the yellow band (20 to 39 in StatusTest) and error 1 falls in
        // red, so the colours checked after rotation cannot be the defaults.
        lift.charge = 30;
        lift.error = 1;
        StatusActivity status = rotate(connected(lift));
        assertEquals("30", text(status, R.id.battery_value));
        assertEquals("Motor 1", text(status, R.id.err_value));
        assertEquals("10203040", text(status, R.id.serial_value));
        assertEquals("NONE", text(status, R.id.exp_value));
        assertEquals(ContextCompat.getColor(status, R.color.yellow), background(status, R.id.battery_layout));
        assertEquals(Color.BLACK, ((TextView) status.findViewById(R.id.battery_value)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(status, R.color.red), background(status, R.id.err_layout));
        assertEquals(ContextCompat.getColor(status, R.color.green), background(status, R.id.exp_layout));
        assertEquals("refresh", status.findViewById(R.id.bt_refresh).getTag());
        assertTrue(enabled(status, R.id.bt_height));
        assertEquals(R.drawable.adjust_height, image(status, R.id.bt_height));
        assertTrue(enabled(status, R.id.bt_update));
    }

    @Test
    public void theHeightScreenKeepsItsButtonsState() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        // The lift is still connected at the first rotation, so fast-up comes back enabled with
        // its selector icon.
        ActivityController<ControlActivity> screen = open(connected(lift).get(), R.id.bt_height, ControlActivity.class);
        ControlActivity control = rotate(screen);
        assertTrue(enabled(control, R.id.bt_fast_up));
        assertEquals(R.drawable.double_chevron_up_selector, image(control, R.id.bt_fast_up));

        // Dropping the link before the second rotation checks that the disconnected look is
        // restored too: grey icon, with fast-up and settings disabled.
        lift.drop();
        control = rotate(screen);
        assertFalse(enabled(control, R.id.bt_fast_up));
        assertEquals(R.drawable.double_chevron_up_gray, image(control, R.id.bt_fast_up));
        assertFalse(enabled(control, R.id.bt_settings));
    }

    @Test
    public void theSetupScreenKeepsItsValuesAndTheEditUnderWay() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        ActivityController<SetupActivity> screen = open(connected(lift).get(), R.id.bt_settings, SetupActivity.class);
        SetupActivity setup = screen.get();
        finish(ReflectionHelpers.getField(setup, "waitTask"));
        // Unlocks the surge limit field with the password and types a value that is not sent, so
        // rotation has to keep an unsaved edit as well as the read values.
        SetupTest.edit(setup, R.id.activate_et_surge_limit, "mobility");
        SetupTest.type(setup, R.id.et_surge_limit, "15.5");

        setup = rotate(screen);
        // The stored value stays 12.5 while the edit box keeps 15.5, because nothing has been
        // sent.
        assertEquals("12.5", text(setup, R.id.surge_limit_value));
        assertEquals("5.0", text(setup, R.id.max_current_value));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.et_surge_limit).getVisibility());
        assertEquals("15.5", text(setup, R.id.et_surge_limit));
        // The 'cancel' tag and cancel icon on the edit button show that the screen came back still
        // in edit mode.
        assertEquals("cancel", setup.findViewById(R.id.activate_et_surge_limit).getTag());
        assertEquals(R.drawable.cancel, image(setup, R.id.activate_et_surge_limit));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.bt_update).getVisibility());
        assertTrue(enabled(setup, R.id.bt_update));
        assertTrue(enabled(setup, R.id.bt_current));
    }

    @Test
    public void theSetupScreenRotatedWhileGreyEditsOnceReconnected() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        ActivityController<SetupActivity> screen = open(connected(lift).get(), R.id.bt_settings, SetupActivity.class);
        finish(ReflectionHelpers.getField(screen.get(), "waitTask"));
        lift.drop();
        // The lost-connection dialog is captured before rotation so it can still be answered once
        // the screen has been rebuilt.
        AlertDialog lost = (AlertDialog) latestDialog();
        SetupActivity setup = rotate(screen);
        assertFalse(enabled(setup, R.id.activate_et_max_current));
        // Pressing the dialog's neutral button and then idling stands for the reconnect; after it,
        // the rotated screen must accept the password edit.
        lost.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // setup is the rotated instance, so this checks that the new views respond to the
        // reconnection.
        SetupTest.edit(setup, R.id.activate_et_max_current, "mobility");
        assertEquals(View.VISIBLE, setup.findViewById(R.id.et_max_current).getVisibility());
    }

    @Test
    public void theKeyScreenKeepsTheTypedKey() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        ActivityController<KeyActivity> screen = open(connected(lift).get(), R.id.bt_update, KeyActivity.class);
        // The loop indexes parts through BOXES, so parts needs at least as many entries as BOXES;
        // here there are four boxes of four letters and a last box of one.
        String[] parts = {"QWER", "TYUI", "OPAS", "DFGH", "J"};
        KeyTest.type(screen.get(), parts);
        KeyActivity key = rotate(screen);
        for (int i = 0; i < BOXES.length; i++) {
            assertEquals(parts[i], text(key, BOXES[i]));
            assertTrue(enabled(key, BOXES[i]));
        }
        // With the key typed in, Done stays enabled with its ok icon after rotation.
        assertTrue(enabled(key, R.id.bt_done));
        assertEquals(R.drawable.ok, image(key, R.id.bt_done));
    }
}
