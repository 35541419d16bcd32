/*
 * Animation listener for the previous-photo transition. It clears keepPhotoOne while the animation
 * runs. When the animation ends, it empties photoOne and sets keepPhotoOne again. Repeats are only
 * logged.
 */
package com.zennolia.dmrender;

import android.view.animation.Animation;

import com.common.utils.Logger;

class PrevAnimationListener
        implements Animation.AnimationListener {
    final RenderPlayerActivity activity;

    PrevAnimationListener(RenderPlayerActivity activity) {
        this.activity = activity;
    }

    public void onAnimationEnd(Animation animation) {
        Logger.info("RenderPlayerActivity", "=============>prev onAnimationEnd");
        // The bitmap is removed before the flag is set, so photoOne is already empty by the time
        // keepPhotoOne reads true.
        activity.photoOne.setImageBitmap(null);
        activity.keepPhotoOne = true;
    }

    public void onAnimationRepeat(Animation animation) {
        Logger.info(RenderPlayerActivity.class.getSimpleName(), "onAnimationRepeat");
    }

    public void onAnimationStart(Animation animation) {
        Logger.info("RenderPlayerActivity", "============>prev onAnimationStart");
        activity.keepPhotoOne = false;
    }
}
