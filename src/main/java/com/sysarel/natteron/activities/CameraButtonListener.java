package com.sysarel.natteron.activities;

import android.view.View;

/**
 * Takes a photo once the camera permission is held; else the permission is asked for.
 */
public class CameraButtonListener implements View.OnClickListener {

    final KastCommentsSheet sheet;

    public CameraButtonListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        if (sheet.checkPermission(KastCommentsSheet.PERMISSION_CAMERA)) sheet.launchCamera();
    }
}
