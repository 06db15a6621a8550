package com.sysarel.natteron.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.sysarel.natteron.R;

/**
 * Binds the play/pause button and the progress bar of an audio_player layout to a MediaPlayer on
 * one file. There is one current player at a time.
 */
public class AudioPlayerView {

    public static AudioPlayerView instance;
    public static MediaPlayer playback;
    final View player;
    final String path;
    final int position;

    public AudioPlayerView(Context context, View player, String path, int position) {
        this.player = player;
        this.path = path;
        this.position = position;
    }

    public void prepare() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(position);
        } catch (Exception e) {
            Log.e("AudioPlayerView", "cannot play " + path, e);
            mediaPlayer.release();
            return;
        }
        playback = mediaPlayer;
        instance = this;
        Button play = player.findViewById(R.id.audio_play);
        SeekBar progress = player.findViewById(R.id.audio_progress);
        progress.setMax(mediaPlayer.getDuration());
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (playback != mediaPlayer) return;
                progress.setProgress(mediaPlayer.getCurrentPosition());
                if (mediaPlayer.isPlaying()) player.postDelayed(this, 200);
            }
        };
        mediaPlayer.setOnCompletionListener(mp -> play.setText("Play"));
        play.setText("Play");
        play.setOnClickListener(v -> {
            if (playback != mediaPlayer) return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                play.setText("Play");
            } else {
                mediaPlayer.start();
                play.setText("Pause");
                player.post(tick);
            }
        });
    }

    public static void resetPlayer() {
        playback.reset();
    }

    public static void releasePlayer() {
        playback.release();
        playback = null;
        instance = null;
    }
}
