package com.garnodex.lgcontroller;

import static com.garnodex.lgcontroller.Harness.*;
import static org.junit.Assert.*;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatusJobTest {

    @Test
    public void connectsToTheOneControllerAndShowsItsStatus() throws Exception {
        phoneReady();
        LiftController lift = new LiftController("Lift A", ADDRESS);
        lift.advertise();
        StatusActivity status = launch(StatusActivity.class).get();
        assertEquals("Searching for devices, Please Wait…", message(latestDialog()));

        finish(ReflectionHelpers.getField(status, "discoveryTask"));
        idleFor(4500);
        idle();

        assertTrue(lift.isConnected());
        assertEquals("send_status", lift.received.get(0));
        assertEquals("10203040", text(status, R.id.serial_value));
        assertEquals("2.4.1", text(status, R.id.firmware_value));
        assertEquals("NONE", text(status, R.id.exp_value));
        assertEquals("Lift A", MySharedPrefrences.getLiteGaitDeviceID(status));
    }
}
