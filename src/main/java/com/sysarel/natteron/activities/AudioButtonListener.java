package com.sysarel.natteron.activities;

import android.view.View;

/**
 * Opens the picker for an audio file.
 */
public class AudioButtonListener implements View.OnClickListener {

    final KastCommentsSheet sheet;

    public AudioButtonListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        sheet.openAudioPicker();
    }
}
