package com.sysarel.natteron.activities;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * Runs once the record button has been held for 500 ms: the press becomes a recording.
 */
public class RecordHoldTask extends TimerTask {

    final KastCommentsSheet sheet;

    public RecordHoldTask(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(() -> {
            sheet.recordStopped = true;
            sheet.startRecording();
        });
    }
}
