package com.garnodex.lgcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garnodex.lgcontroller.standin.LiftController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here: the manifest's launcher activity with MainApp,
 * on a phone with Bluetooth and location on and the app's permissions granted, while the
 * controller stand-in advertises. It scans, connects, prints what the status screen shows and
 * saves the screen as target/status.png. Robolectric runs only inside a JUnit runner, so main
 * hands the session to one; it is not one of the tests.
 */
public class StartApp {
    public static void main(String[] args) {
        // Running Session through JUnit lets RobolectricTestRunner build the Android environment
        // it needs.
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics make draw produce real pixels; xhdpi is twice the baseline density, so 360
     * by 640 dp is 720 by 1280 pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Session {
        @Test
        public void run() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            new LiftController("Lift 1", "C4:64:E3:10:20:30").advertise();

            StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
            System.out.println("Searching for devices (5 s)...");
            AsyncTask<?, ?, ?> discovery = ReflectionHelpers.getField(status, "discoveryTask");
            // The task works on its own thread, hence the real sleep; AsyncTask marks itself
            // FINISHED only from a message on the main looper, so without the idle call this loop
            // would never end.
            while (discovery.getStatus() != AsyncTask.Status.FINISHED) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Runs 5000 ms of the paused main-looper clock so that work posted with a delay falls
            // due before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

            System.out.println("Status screen:");
            print(status.getWindow().getDecorView(), status);
            View screen = status.getWindow().getDecorView();
            // createBitmap throws for a zero width or height, so the decor view must already be
            // laid out here.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/status.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/status.png");
        }

        /**
         * Depth-first. TextView is checked first, so a Button prints its text; an ImageButton
         * prints whether it is enabled; any other group is searched through its children, named or
         * not.
         */
        private static void print(View view, Activity activity) {
            // Views without an id have getId() equal to View.NO_ID, which is -1, so they are
            // skipped before the name lookup.
            String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : null;
            if (view instanceof TextView && name != null) {
                System.out.println("  " + name + ": " + ((TextView) view).getText());
            } else if (view instanceof ImageButton && name != null) {
                System.out.println("  " + name + (view.isEnabled() ? " (enabled)" : " (disabled)"));
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), activity);
                }
            }
        }
    }
}
