/*
 * Logs the start and end of the outgoing photo's fade-out; repeats are ignored.
 */
package com.tv.aplay;

import android.view.animation.Animation;

import com.common.utils.Logger;

/** The outgoing photo's fade-out: once it ends, its slot is cleared. */
class HideAnimationListener implements Animation.AnimationListener {
	private final PhotoActivity activity;

	HideAnimationListener(PhotoActivity activity) {
		this.activity = activity;
	}

	public void onAnimationStart(Animation animation) {
		Logger.info("PhotoActivity", "prev onAnimationStart");
	}

	public void onAnimationEnd(Animation animation) {
		Logger.info("PhotoActivity", "prev onAnimationEnd");
		// Clearing only at the end keeps the old picture visible for the whole fade.
		activity.photoOne.setImageBitmap(null);
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
