package com.tv.aplay;

import java.util.TimerTask;

/**
 * Ticks once a second: posts 12 to show the seconds left, then counts down and stops at zero.
 */
class AdCountdownTask extends TimerTask {
	private final VideoActivity activity;

	AdCountdownTask(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The message is posted before the decrement, so the first tick shows the starting count.
		activity.adHandler.sendEmptyMessage(12);
		activity.adCountdown--;
		if (activity.adCountdown <= 0)
			activity.cancelAdCountdown();
	}
}
