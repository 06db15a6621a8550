package com.sysarel.natteron.activities;

import android.net.Uri;

import java.io.File;

/**
 * Shows the name of a chosen document, given as a Uri string, and posts it as a document comment.
 */
public class ChatPDFEditorActivity extends ChatEditorActivity {

    @Override
    int commentType() {
        return 4;
    }

    @Override
    File mediaFile() {
        return new File(Uri.parse(selectedMedia).getPath());
    }

    @Override
    void showMedia() {
    }
}
