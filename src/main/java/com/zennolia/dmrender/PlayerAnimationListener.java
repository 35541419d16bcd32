/*
 * Listens to a photo transition animation. When it ends, photoOne is cleared unless keepPhotoOne
 * is set, and the bitmap just shown becomes photoBitmapTwo. The next message 12 in
 * PlayerEventHandler draws photoBitmapTwo as the outgoing photo. Start and repeat only log.
 */
package com.zennolia.dmrender;

import android.view.animation.Animation;

import com.common.utils.Logger;

class PlayerAnimationListener implements Animation.AnimationListener {
    final RenderPlayerActivity activity;
    
    PlayerAnimationListener(RenderPlayerActivity playeractivity) {
    	this.activity = playeractivity;
    }

    public final void onAnimationEnd(Animation animation) {
        Logger.info("RenderPlayerActivity", "=============>next onAnimationEnd");
        if (!this.activity.keepPhotoOne) {
            this.activity.photoOne.setImageBitmap(null);
        }
        this.activity.photoBitmapTwo = this.activity.photoBitmapOne;
    }

    public final void onAnimationRepeat(Animation animation) {
        Logger.info(RenderPlayerActivity.class.getSimpleName(), "next onAnimationRepeat");
    }

    public final void onAnimationStart(Animation animation) {
        Logger.info("RenderPlayerActivity", "=============>next onAnimationStart");
    }
}
