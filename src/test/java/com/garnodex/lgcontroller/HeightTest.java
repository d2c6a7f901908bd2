package com.garnodex.lgcontroller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeightTest extends Harness {

    private static void touch(Activity screen, int button, int action) {
        // A down or up event at (10, 10), inside the button, is sent straight to it; recycle
        // returns the event to the pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 10, 10, 0);
        screen.findViewById(button).dispatchTouchEvent(event);
        event.recycle();
    }

    private static ControlActivity controls(StatusActivity status) {
        status.findViewById(R.id.bt_height).performClick();
        return next(status, ControlActivity.class).get();
    }

    /** Holds the button for ms, lets go, waits a second, and gives what the controller received. */
    private static List<String> hold(ControlActivity control, LiftController lift, int button, long ms) {
        // Counting first means only the commands sent by this hold are returned.
        int before = lift.received.size();
        touch(control, button, MotionEvent.ACTION_DOWN);
        idleFor(ms);
        touch(control, button, MotionEvent.ACTION_UP);
        idleFor(1000);
        return new ArrayList<>(lift.received.subList(before, lift.received.size()));
    }

    @Test
    public void holdingFastUpRaisesTheLiftUntilReleased() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        StatusActivity status = connected(lift).get();
        ControlActivity control = controls(status);

        // Held for 1280 ms: 21 moves fit one at the touch and one every 64 ms after it, 1 + 1280 /
        // 64.
        List<String> sent = hold(control, lift, R.id.bt_fast_up, 64 * 20);
        assertEquals(Collections.nCopies(21, "mv_fast_up"), sent.subList(0, 21));
        assertEquals(List.of("mv_stop", "mv_stop"), sent.subList(21, sent.size()));
        assertEquals(100, lift.m1Height);

        control.findViewById(R.id.bt_done).performClick();
        StatusActivity back = next(control, StatusActivity.class).get();
        back.findViewById(R.id.bt_refresh).performClick();
        // Refresh starts a read of the controller; its task is waited for before the fields are
        // checked.
        finish(ReflectionHelpers.getField(back, "waitTask"));
        assertEquals("Top", text(back, R.id.m1_pos_value));
        assertEquals("41", text(back, R.id.m1_cycles_value));
    }

    @Test
    public void eachButtonSendsItsOwnMove() throws Exception {
        LiftController lift = new LiftController("Lift A", ADDRESS);
        ControlActivity control = controls(connected(lift).get());
        int[] buttons = {R.id.bt_up, R.id.bt_down, R.id.bt_fast_down};
        String[] moves = {"mv_slow_up", "mv_slow_dn", "mv_fast_dn"};
        for (int i = 0; i < buttons.length; i++) {
            // Held for 64 ms, each button gives two moves and then two stops.
            assertEquals(List.of(moves[i], moves[i], "mv_stop", "mv_stop"), hold(control, lift, buttons[i], 64));
        }
        // From 50 the sum follows the button order: +2, −2 and −10, leaving 40.
        assertEquals(50 + 2 - 2 - 10, lift.m1Height);
    }
}
