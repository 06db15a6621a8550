package com.sysarel.natteron.activities;

import android.view.View;

import com.sysarel.natteron.R;
import com.sysarel.natteron.views.AudioPlayerView;

/**
 * Plays a picked audio file and posts it as an audio comment.
 */
public class ChatAudioEditorActivity extends ChatEditorActivity {

    @Override
    int commentType() {
        return 3;
    }

    @Override
    void showMedia() {
        View player = findViewById(R.id.audio_player);
        player.setVisibility(View.VISIBLE);
        new AudioPlayerView(this, player, selectedMedia, 0).prepare();
    }
}
