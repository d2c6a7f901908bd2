/*
 * Checks how the status screen shows a controller's status: the values after connecting, the
 * colour bands for key expiry, battery charge and battery health, the error labels, and replies
 * that arrive in pieces. Most tests skip connecting. They launch the screen with Bluetooth left
 * off, push status text straight into the app's parser or feed notifications to didUpdateValue,
 * and then read the views. Colours are compared as resolved colour ints taken from the layouts'
 * ColorDrawable backgrounds.
 */
package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class StatusTest extends Harness {

    @Test
    public void showsTheControllersStatusOnConnecting() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        lift.charge = 33;
        // With m1Height set to 100, the first motor's position reads Top.
        lift.m1Height = 100;
        StatusActivity status = connected(lift).get();

        assertTrue(lift.isConnected());
        // The first command sent on connecting is the status request.
        assertEquals("send_status", lift.received.get(0));
        assertEquals("10203040", text(status, R.id.serial_value));
        assertEquals("2.4.1", text(status, R.id.firmware_value));
        assertEquals("Valid", text(status, R.id.key_status_value));
        assertEquals("NONE", text(status, R.id.exp_value));
        assertEquals("33", text(status, R.id.battery_value));
        assertEquals("120", text(status, R.id.battery_health_value));
        assertEquals("25.2", text(status, R.id.battery_loaded_value));
        assertEquals("26.8", text(status, R.id.battery_unloaded_value));
        assertEquals("3600", text(status, R.id.m1_time_value));
        assertEquals("40", text(status, R.id.m2_cycles_value));
        assertEquals("Top", text(status, R.id.m1_pos_value));
        assertEquals("Middle", text(status, R.id.m2_pos_value));
        assertEquals("None", text(status, R.id.err_value));
        // The status date depends on the clock, so only its presence is checked.
        assertFalse(text(status, R.id.status_date_value).isEmpty());
        assertTrue(enabled(status, R.id.bt_height));
        assertTrue(enabled(status, R.id.bt_update));
    }

    /** Bluetooth off keeps the screen from scanning; the status is fed as the app parses it. */
    private StatusActivity screen() {
        locationOn(true);
        grantAll();
        return launch(StatusActivity.class).get();
    }

    /**
     * Builds a status reply in the line format the parser reads, from the status line to the end
     * line, holding only the fields the band tests need.
     */
    private static void feed(String keyDate, String key, int charge, int health, int error) {
        app().parseStatus("status\nkeydate=" + keyDate + "\nkey=" + key + "\ncharge=" + charge
                + "\nhealth=" + health + "\nerror=" + error + "\nend\n");
    }

    private static int background(StatusActivity status, int layout) {
        return ((ColorDrawable) status.findViewById(layout).getBackground()).getColor();
    }

    private static int color(StatusActivity status, int id) {
        return ContextCompat.getColor(status, id);
    }

    /**
     * Dates are sent in the compact yyyyMMdd form counted from today, so the bands are checked
     * relative to the current day.
     */
    private static String inDays(int days) {
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    @Test
    public void expiryBands() {
        StatusActivity status = screen();
        feed("00000000", "Valid", 80, 100, 0);
        assertEquals("NONE", text(status, R.id.exp_value));
        assertEquals(color(status, R.color.green), background(status, R.id.exp_layout));
        feed("Not Set", "Valid", 80, 100, 0);
        assertEquals("Not Set", text(status, R.id.exp_value));
        assertEquals(color(status, R.color.red), background(status, R.id.exp_layout));
        // Days left decide the colour: yesterday is red, 15 days is yellow and 16 is green, so
        // yellow covers the last 15 days.
        feed(inDays(-1), "Valid", 80, 100, 0);
        assertEquals(color(status, R.color.red), background(status, R.id.exp_layout));
        feed(inDays(15), "Valid", 80, 100, 0);
        assertEquals(color(status, R.color.yellow), background(status, R.id.exp_layout));
        feed(inDays(16), "Valid", 80, 100, 0);
        assertEquals(color(status, R.color.green), background(status, R.id.exp_layout));
        assertEquals("Valid", text(status, R.id.key_status_value));
        // A key that is not Valid turns the expiry red even 30 days out, and uninitialized is
        // shown shortened to N.Init.
        feed(inDays(30), "uninitialized", 80, 100, 0);
        assertEquals("N.Init", text(status, R.id.key_status_value));
        assertEquals(color(status, R.color.red), background(status, R.id.exp_layout));
        feed(inDays(30), "Invalid", 80, 100, 0);
        assertEquals("Invalid", text(status, R.id.key_status_value));
        assertEquals(color(status, R.color.red), background(status, R.id.exp_layout));
    }

    @Test
    public void batteryBands() {
        StatusActivity status = screen();
        // Each pair is {charge, colour}, checked at the edges: 40 and up is green, 20 to 39 is
        // yellow, and 19 and below is red.
        int[][] chargeBands = {{40, R.color.green}, {39, R.color.yellow}, {20, R.color.yellow}, {19, R.color.red}};
        for (int[] band : chargeBands) {
            feed("00000000", "Valid", band[0], 100, 0);
            assertEquals(Integer.toString(band[0]), text(status, R.id.battery_value));
            assertEquals("charge " + band[0], color(status, band[1]), background(status, R.id.battery_layout));
        }
        // Health bands run the other way: up to 150 is green, 151 to 200 is yellow, and above 200
        // is orange.
        int[][] healthBands = {{150, R.color.green}, {151, R.color.yellow}, {200, R.color.yellow}, {201, R.color.orange}};
        for (int[] band : healthBands) {
            feed("00000000", "Valid", 80, band[0], 0);
            assertEquals("health " + band[0], color(status, band[1]), background(status, R.id.battery_health_layout));
        }
    }

    @Test
    public void errorLabels() {
        StatusActivity status = screen();
        String[] labels = {"None", "Motor 1", "Motor 2", "Motors 1 and 2", "Clock"};
        // Codes 0 to 4 index the labels directly, and only code 0 gives a green background.
        for (int code = 0; code < labels.length; code++) {
            feed("00000000", "Valid", 80, 100, code);
            assertEquals(labels[code], text(status, R.id.err_value));
            assertEquals(color(status, code == 0 ? R.color.green : R.color.red), background(status, R.id.err_layout));
        }
        // Code 9 is past the table and still shows Clock on red.
        feed("00000000", "Valid", 80, 100, 9);
        assertEquals("Clock", text(status, R.id.err_value));
        assertEquals(color(status, R.color.red), background(status, R.id.err_layout));
    }

    private static void notify(String chunk) {
        BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(LiftController.REPLY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        reply.setValue(chunk.getBytes(StandardCharsets.US_ASCII));
        app().didUpdateValue(null, reply);
    }

    @Test
    public void repliesAreParsedOnlyWhenWhole() {
        StatusActivity status = screen();
        // Half of a current reply sets nothing; the newline in the second chunk completes it,
        // giving 1.25 and 2.50.
        notify("current=1.2");
        assertFalse(app().getDidStartCurrent());
        notify("5,2.50\n");
        assertEquals(1.25f, app().getM1Current(), 0);
        assertEquals(2.5f, app().getM2Current(), 0);
        notify("current=0.75,1.00\n");
        assertEquals(0.75f, app().getM1Current(), 0);

        // The status reply is split over three chunks that cut the serial 55667788 and the charge
        // 50 in the middle. getDidRefreshStatus turns true only after the chunk holding the end
        // line.
        app().sendCommand();
        notify("status\nssn=5566");
        notify("7788\ncharge=5");
        assertFalse(app().getDidRefreshStatus());
        notify("0\nkey=Valid\nkeydate=00000000\nend\n");
        assertTrue(app().getDidRefreshStatus());
        assertEquals("55667788", text(status, R.id.serial_value));
        assertEquals("50", text(status, R.id.battery_value));
    }
}
