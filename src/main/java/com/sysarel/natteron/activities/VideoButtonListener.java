package com.sysarel.natteron.activities;

import android.view.View;

/**
 * Opens the picker for a video.
 */
public class VideoButtonListener implements View.OnClickListener {

    final KastCommentsSheet sheet;

    public VideoButtonListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        sheet.openVideoPicker();
    }
}
