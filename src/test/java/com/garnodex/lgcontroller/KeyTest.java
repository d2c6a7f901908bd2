/*
 * Checks the product key screen reached from the status screen's update button. The boxes unlock
 * one after another, Done waits for all five, and help shows the serial and today's date. Refused
 * keys leave the controller's received commands unchanged.
 */
package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * The product key is the controller's expiry check: these tests stop at it and make no valid key.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyTest extends Harness {
    /**
     * Order matters: type fills the boxes from the first, and each filled box unlocks the next.
     */
    static final int[] BOXES = {R.id.et_product_key_1, R.id.et_product_key_2, R.id.et_product_key_3,
            R.id.et_product_key_4, R.id.et_checksum};

    static KeyActivity keyScreen(LiftController lift) throws InterruptedException {
        // Connecting first gives the key screen a serial for its help dialog to show.
        StatusActivity status = connected(lift).get();
        status.findViewById(R.id.bt_update).performClick();
        return next(status, KeyActivity.class).get();
    }

    static void type(KeyActivity key, String... parts) {
        // More parts than boxes would run past the end of BOXES.
        for (int i = 0; i < parts.length; i++) {
            ((EditText) key.findViewById(BOXES[i])).setText(parts[i]);
        }
    }

    /** Done pressed with the key typed: whether it was refused, and nothing was written. */
    private static boolean refused(KeyActivity key, LiftController lift, String... parts) {
        // Taken before typing, so any command sent on Done would show in the count.
        int sent = lift.received.size();
        type(key, parts);
        key.findViewById(R.id.bt_done).performClick();
        idle();
        AlertDialog shown = (AlertDialog) latestDialog();
        boolean refused = shown.isShowing() && "Product Key is not valid!".equals(message(shown));
        // Dismissed so that the next attempt does not read this alert again.
        shown.dismiss();
        return refused && lift.received.size() == sent;
    }

    @Test
    public void boxesOpenInTurnAndAnInvalidKeyIsRefused() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        KeyActivity key = keyScreen(lift);
        for (int i = 1; i < BOXES.length; i++) {
            assertFalse(enabled(key, BOXES[i]));
        }
        String[] parts = {"QWER", "TYUI", "OPAS", "DFGH", "J"};
        // On pass i the first i + 1 parts are typed and box i + 1 must open while Done stays off;
        // with four parts typed, for example, the checksum box opens.
        for (int i = 0; i < 4; i++) {
            assertFalse(enabled(key, R.id.bt_done));
            type(key, List.of(parts).subList(0, i + 1).toArray(new String[0]));
            assertTrue(enabled(key, BOXES[i + 1]));
        }
        assertFalse(enabled(key, R.id.bt_done));
        type(key, parts);
        assertTrue(enabled(key, R.id.bt_done));

        key.findViewById(R.id.bt_help).performClick();
        AlertDialog help = ReflectionHelpers.getField(key, "helpDialog");
        assertTrue(help.isShowing());
        assertEquals("10203040", text(help, R.id.serial_help));
        // BASIC_ISO_DATE is yyyyMMdd, and the expected value comes from the local clock when the
        // test runs.
        assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), text(help, R.id.code_help));
        help.dismiss();

        assertTrue(refused(key, lift, parts));
    }

    @Test
    public void aKeyForAnotherSerialOrAnImpossibleDateIsRefused() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        KeyActivity key = keyScreen(lift);
        // The serial 10203040 as letters (A=0), then the date 2026-13-99.
        assertTrue(refused(key, lift, "BACA", "DAEA", "CACG", "BDJJ", "A"));
        // The serial 10203041, then the date 2026-01-01.
        assertTrue(refused(key, lift, "BACA", "DAEB", "CACG", "ABAB", "A"));
    }
}
