package com.sysarel.natteron.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The back key on the progress dialog closes the dialog and the sheet.
 */
public class ProgressKeyListener implements DialogInterface.OnKeyListener {

    final KastCommentsSheet sheet;

    public ProgressKeyListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
            sheet.dismiss();
        }
        return true;
    }
}
