package com.sysarel.natteron.activities;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.sysarel.natteron.R;

/**
 * Shows a picked, captured or cropped image and posts it as an image comment.
 */
public class ChatImageEditorActivity extends ChatEditorActivity {

    @Override
    int commentType() {
        return 1;
    }

    @Override
    void showMedia() {
        ImageView image = findViewById(R.id.editor_image);
        image.setVisibility(View.VISIBLE);
        image.setImageBitmap(BitmapFactory.decodeFile(selectedMedia));
    }
}
