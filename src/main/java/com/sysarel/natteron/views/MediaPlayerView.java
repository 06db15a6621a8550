package com.sysarel.natteron.views;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays a video on a SurfaceView once its surface exists. There is one current player at a time.
 */
public class MediaPlayerView implements SurfaceHolder.Callback {

    public static MediaPlayerView instance;
    public static MediaPlayer playback;

    public MediaPlayerView(SurfaceView surface, String path) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.e("MediaPlayerView", "cannot play " + path, e);
            mediaPlayer.release();
            return;
        }
        playback = mediaPlayer;
        instance = this;
        surface.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        playback.setDisplay(holder);
        playback.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        playback.pause();
    }
}
