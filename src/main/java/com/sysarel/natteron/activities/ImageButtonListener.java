package com.sysarel.natteron.activities;

import android.view.View;

/**
 * Opens the gallery to pick an image.
 */
public class ImageButtonListener implements View.OnClickListener {

    final KastCommentsSheet sheet;

    public ImageButtonListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        sheet.openImagePicker();
    }
}
