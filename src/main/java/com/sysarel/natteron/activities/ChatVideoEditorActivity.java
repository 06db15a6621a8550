package com.sysarel.natteron.activities;

import android.view.SurfaceView;
import android.view.View;

import com.sysarel.natteron.R;
import com.sysarel.natteron.views.MediaPlayerView;

/**
 * Plays a picked video and posts it as a video comment.
 */
public class ChatVideoEditorActivity extends ChatEditorActivity {

    @Override
    int commentType() {
        return 2;
    }

    @Override
    void showMedia() {
        SurfaceView video = findViewById(R.id.editor_video);
        video.setVisibility(View.VISIBLE);
        new MediaPlayerView(video, selectedMedia);
    }
}
