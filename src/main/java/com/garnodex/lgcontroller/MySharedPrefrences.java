/*
 * Static helpers that store a saved device ID and two permission-granted flags in private
 * SharedPreferences, each value in its own preferences file. Setters use commit, which writes
 * synchronously and blocks the calling thread until the write finishes. Getters return an empty
 * string or false when nothing has been stored.
 */
package com.garnodex.lgcontroller;

import android.content.Context;
import android.content.SharedPreferences;

public class MySharedPrefrences {

    public static void setLiteGaitDeviceID(Context context, String uuid) {
        SharedPreferences prefs = context.getSharedPreferences("lg_controls", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("device_id", uuid);
        editor.commit();
    }

    public static String getLiteGaitDeviceID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lg_controls", Context.MODE_PRIVATE);
        return prefs.getString("device_id", "");
    }

    public static void setBtPermissionsGranted(Context context, boolean granted) {
        SharedPreferences prefs = context.getSharedPreferences("lg_BtPermissions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("bt_permissions", granted);
        editor.commit();
    }

    /**
     * Returns false until a setter has stored a value, so on a first run permissions read as not
     * granted.
     */
    public static boolean getBtPermissionsGranted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lg_BtPermissions", Context.MODE_PRIVATE);
        return prefs.getBoolean("bt_permissions", false);
    }

    public static void setLocationPermissionsGranted(Context context, boolean granted) {
        SharedPreferences prefs = context.getSharedPreferences("lg_LocPermissions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("loc_permissions", granted);
        editor.commit();
    }

    public static boolean getLocationPermissionsGranted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lg_LocPermissions", Context.MODE_PRIVATE);
        return prefs.getBoolean("loc_permissions", false);
    }
}
