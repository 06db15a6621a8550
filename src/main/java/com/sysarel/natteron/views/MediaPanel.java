package com.sysarel.natteron.views;

import android.content.Context;
import android.view.View;

/**
 * The panel of media buttons under the comment input.
 */
public class MediaPanel {

    public boolean isOpen = false;
    final View panel;

    public MediaPanel(Context context, View panel) {
        this.panel = panel;
    }

    public void open() {
        panel.setVisibility(View.VISIBLE);
        isOpen = true;
    }

    public void close() {
        panel.setVisibility(View.GONE);
        isOpen = false;
    }
}
