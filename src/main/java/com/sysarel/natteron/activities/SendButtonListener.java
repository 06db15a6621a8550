package com.sysarel.natteron.activities;

import android.view.View;

/**
 * Sends the typed text as a comment. An empty text sends nothing.
 */
public class SendButtonListener implements View.OnClickListener {

    final KastCommentsSheet sheet;

    public SendButtonListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        if (!sheet.commentInput.getText().toString().trim().isEmpty()) sheet.sendComment(false);
    }
}
