package com.sysarel.natteron.activities;

import android.view.View;

/**
 * Opens or closes the media panel once the media permission is held; else the permission is asked for.
 */
public class MediaButtonListener implements View.OnClickListener {

    final KastCommentsSheet sheet;

    public MediaButtonListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        if (sheet.checkPermission(KastCommentsSheet.PERMISSION_MEDIA)) sheet.toggleCommentPanel();
    }
}
