/*
 * Only logs the start and end of the incoming photo's fade-in; unlike the fade-out listener it
 * changes no view, and repeats are ignored.
 */
package com.tv.aplay;

import android.view.animation.Animation;

import com.common.utils.Logger;

/** The incoming photo's fade-in. */
class ShowAnimationListener implements Animation.AnimationListener {
	private final PhotoActivity activity;

	ShowAnimationListener(PhotoActivity activity) {
		this.activity = activity;
	}

	public void onAnimationStart(Animation animation) {
		Logger.info("PhotoActivity", "next onAnimationStart");
	}

	public void onAnimationEnd(Animation animation) {
		Logger.info("PhotoActivity", "next onAnimationEnd");
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
