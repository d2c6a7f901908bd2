package com.garnodex.lgcontroller;

import android.content.pm.PackageManager;

/**
 * Wraps the parallel arrays from a permission-result callback. grantResults[i] is the result for
 * permissions[i].
 */
public class PermissionsHelper {
    private String[] permissions;
    private int[] grantResults;

    public PermissionsHelper(String[] permissions, int[] grantResults) {
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public boolean isPermissionGranted(String permission) {
        for(int i = 0; i < permissions.length; i++){
            if(permissions[i].equals(permission)) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        // A permission missing from the results, as when the request was interrupted, is not granted
        return false;
    }

    /**
     * True only when every named permission is granted. An empty argument list returns true.
     */
    public boolean arePermissionsGranted(String... permissions) {
        for(String permission: permissions)
            if(!isPermissionGranted(permission))
                return false;
        return true;
    }
}
