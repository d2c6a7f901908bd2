package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends Harness {

    /** Opens the setup screen from the status screen, as the user does. */
    static SetupActivity setup(StatusActivity status) {
        status.findViewById(R.id.bt_settings).performClick();
        return next(status, SetupActivity.class).get();
    }

    /**
     * Looks up the named private task field (waitTask or updateValueTask) and passes it to finish;
     * a misspelled name makes ReflectionHelpers throw.
     */
    static void waitFor(SetupActivity setup, String task) throws InterruptedException {
        finish(ReflectionHelpers.getField(setup, task));
    }

    @Test
    public void showsTheControllersSetupAndReadsItAgain() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        SetupActivity setup = setup(connected(lift).get());
        waitFor(setup, "waitTask");
        assertEquals("send_setup", lift.received.get(lift.received.size() - 1));
        assertEquals("5.0", text(setup, R.id.max_current_value));
        assertEquals("12.5", text(setup, R.id.surge_limit_value));
        assertEquals("30", text(setup, R.id.surge_wait_value));
        // The date is formatted in the default locale's short style; only the date and the space
        // after it are compared, and whatever follows is not checked.
        String today = LocalDate.now().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
        assertTrue(text(setup, R.id.current_date_value).startsWith(today + " "));
        assertEquals("Data Update Successful", text(setup, R.id.data_update_text));

        lift.surgeWait = 45;
        setup.findViewById(R.id.bt_refresh2).performClick();
        waitFor(setup, "waitTask");
        assertEquals("45", text(setup, R.id.surge_wait_value));
    }

    @Test
    public void aSetupReadWithoutReplyFails() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        // Replies are switched off before the screen opens, so its first read is the one that runs
        // out of time.
        lift.answers = false;
        SetupActivity setup = setup(status);
        idleFor(5000);
        waitFor(setup, "waitTask");
        assertEquals("Data Update Failed", text(setup, R.id.data_update_text));
    }

    /** Edit, then the password dialog answered with the password given. */
    static void edit(SetupActivity setup, int button, String password) {
        setup.findViewById(button).performClick();
        // The password dialog is kept in a private field, and reflection reaches it so the test
        // can fill its EditText and press its positive button.
        AlertDialog dialog = ReflectionHelpers.getField(setup, "passwordDialog");
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void type(SetupActivity setup, int field, String value) {
        ((EditText) setup.findViewById(field)).setText(value);
    }

    @Test
    public void changesAValueBehindThePassword() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        // 6.0 differs from the 5.0 the other tests read, so the confirm dialog's old value shows
        // what the controller held.
        lift.maxCurrent = 6.0f;
        SetupActivity setup = setup(connected(lift).get());
        waitFor(setup, "waitTask");

        edit(setup, R.id.activate_et_max_current, "secret");
        // A wrong password shows an error and leaves the entry box hidden.
        assertEquals("Password is incorrect!", message(latestDialog()));
        assertEquals(View.GONE, setup.findViewById(R.id.et_max_current).getVisibility());

        edit(setup, R.id.activate_et_max_current, "mobility");
        assertEquals(View.VISIBLE, setup.findViewById(R.id.et_max_current).getVisibility());
        // Update stays disabled until something is typed into the opened field.
        assertFalse(enabled(setup, R.id.bt_update));
        type(setup, R.id.et_max_current, "5");
        assertTrue(enabled(setup, R.id.bt_update));
        setup.findViewById(R.id.bt_update).performClick();
        AlertDialog confirm = ReflectionHelpers.getField(setup, "confirmDialog");
        assertTrue(confirm.isShowing());
        assertEquals("6.0", text(confirm, R.id.old_value));
        // The confirm dialog shows the new value as typed (5), while the command actually sent
        // pads it to 005.0.
        assertEquals("5", text(confirm, R.id.new_value));

        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("maxcur=005.0", lift.received.get(lift.received.size() - 1));
        assertEquals(5.0f, lift.maxCurrent, 0);
        // Waiting for updateValueTask and then waitTask lets the update and the read after it
        // finish before the shown value is checked.
        waitFor(setup, "updateValueTask");
        waitFor(setup, "waitTask");
        assertEquals("5.0", text(setup, R.id.max_current_value));
    }

    @Test
    public void valuesPastTheirLimitsAndCancelledOnesAreNotSent() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        SetupActivity setup = setup(connected(lift).get());
        waitFor(setup, "waitTask");
        // fields, limits and errors line up by index, and readText takes that index plus one: 1 is
        // max current, 2 is surge limit and 3 is surge wait.
        int[] fields = {R.id.et_max_current, R.id.et_surge_limit, R.id.et_surge_wait};
        String[][] limits = {{"7.5", "7.51"}, {"20.0", "20.01"}, {"300", "301"}};
        String[] errors = {"Max Current Limit cannot be greater than 7.5!",
                "Surge Limit cannot be greater than 20.0!", "Surge Wait cannot be greater than 300!"};
        for (int i = 0; i < fields.length; i++) {
            // Counting shown dialogs before each check proves that a value at the limit opens
            // none; for example, 7.5 leaves the count unchanged while 7.51 brings up the max
            // current error.
            int shown = ShadowDialog.getShownDialogs().size();
            type(setup, fields[i], limits[i][0]);
            setup.readText(i + 1);
            assertEquals(limits[i][0] + " is allowed", shown, ShadowDialog.getShownDialogs().size());
            type(setup, fields[i], limits[i][1]);
            setup.readText(i + 1);
            assertEquals(errors[i], message(latestDialog()));
        }

        // Records the command count so the end of the test can prove that nothing was sent.
        int sent = lift.received.size();
        edit(setup, R.id.activate_et_surge_wait, "mobility");
        // 400 is over the 300 limit, so Update shows the error instead of the confirm dialog.
        type(setup, R.id.et_surge_wait, "400");
        setup.findViewById(R.id.bt_update).performClick();
        assertEquals(errors[2], message(latestDialog()));
        type(setup, R.id.et_surge_wait, "60");
        setup.findViewById(R.id.bt_update).performClick();
        AlertDialog confirm = ReflectionHelpers.getField(setup, "confirmDialog");
        // Cancelling the confirm for 60 must neither send the value nor leave the field open.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(sent, lift.received.size());
        assertEquals(View.GONE, setup.findViewById(R.id.et_surge_wait).getVisibility());
    }

    @Test
    public void setupValuesAreSentPaddedAndRounded() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        connected(lift);
        // Each case is {field, text, expected command}: field 1 gives maxcur, 2 gives slimit and 3
        // gives swait. Decimals are rounded to one place with halves going up, so 12.34 gives
        // 012.3, 7.25 gives 007.3 and 0.05 gives 000.1; swait is a whole number padded to three
        // digits, so 5 gives 005.
        String[][] cases = {{"1", "5", "maxcur=005.0"}, {"1", "12.34", "maxcur=012.3"},
                {"1", "7.25", "maxcur=007.3"}, {"2", "12.5", "slimit=012.5"}, {"2", "0.05", "slimit=000.1"},
                {"3", "30", "swait=030"}, {"3", "5", "swait=005"}};
        for (String[] c : cases) {
            app().sendSetupValue(Integer.parseInt(c[0]), c[1]);
            assertEquals(c[2], lift.received.get(lift.received.size() - 1));
        }
        // German uses a comma as its decimal separator, so switching the default locale shows that
        // the command is still built with a dot.
        Locale.setDefault(Locale.GERMANY);
        app().sendSetupValue(2, "12.5");
        assertEquals("a phone in German sends a dot too", "slimit=012.5", lift.received.get(lift.received.size() - 1));
        int sent = lift.received.size();
        // Field numbers outside 1 to 3, here 4 and 0, send nothing, so the count of received
        // commands stays the same.
        app().sendSetupValue(4, "5");
        app().sendSetupValue(0, "5");
        assertEquals(sent, lift.received.size());
    }
}
