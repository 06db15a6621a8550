package com.sysarel.natteron.activities;

import android.widget.Chronometer;

import java.io.File;

/**
 * Stops a recording once its file passes the 10 MB that checkAudioSize allows.
 */
public class RecordTickListener implements Chronometer.OnChronometerTickListener {

    final KastCommentsSheet sheet;

    public RecordTickListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        if (sheet.audioPath != null && new File(sheet.audioPath).length() > 1024 * 1024 * 10) {
            sheet.stopRecording();
        }
    }
}
