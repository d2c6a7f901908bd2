// Stand-in for the BLE library com.rigado.rigablue, which can't be had: only what the app calls.
package com.rigado.rigablue;

import android.content.Context;

/**
 * Holds the context that the library's Bluetooth work runs in.
 */
public class RigCoreBluetooth {
    private static Context context;

    public static void initialize(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void initActivityContext(Context activityContext) {
        context = activityContext.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
