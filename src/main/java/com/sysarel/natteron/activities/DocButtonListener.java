package com.sysarel.natteron.activities;

import android.view.View;

/**
 * Opens the document browser.
 */
public class DocButtonListener implements View.OnClickListener {

    final KastCommentsSheet sheet;

    public DocButtonListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        sheet.openDocPicker();
    }
}
