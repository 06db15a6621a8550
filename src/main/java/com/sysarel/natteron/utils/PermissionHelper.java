package com.sysarel.natteron.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks one permission and, when it is not held, asks for it on the activity. The activity's
 * onRequestPermissionsResult gets the answer with the request code.
 */
public class PermissionHelper {

    final Activity activity;
    final String permission;
    final int requestCode;

    public PermissionHelper(Activity activity, String permission, int requestCode) {
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    public boolean checkAndRequest() {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
