package com.tv.aplay;

import android.os.Handler;

/** Runs the last requested seek once requests have paused. */
class DelayedSeekHandler extends Handler {
	/**
	 * The activity is not kept, and messages get only the base Handler's default handling.
	 */
	DelayedSeekHandler(VideoActivity activity) {
	}
}
