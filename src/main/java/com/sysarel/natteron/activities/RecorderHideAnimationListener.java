package com.sysarel.natteron.activities;

import android.view.View;
import android.view.animation.Animation;

import com.sysarel.natteron.R;

/**
 * Once the recorder has slid down, it is gone.
 */
public class RecorderHideAnimationListener implements Animation.AnimationListener {

    final KastCommentsSheet sheet;

    public RecorderHideAnimationListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        View recorder = sheet.rootView.findViewById(R.id.audio_recorder);
        recorder.clearAnimation();
        recorder.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
