package com.tv.aplay;

import java.util.TimerTask;

/**
 * Runs once the LEFT/RIGHT presses have paused for a second: while playing, hands the key and how
 * often it was pressed to the seek handler; the count starts again either way.
 */
class HideTimerTask extends TimerTask {
	private final VideoActivity activity;

	HideTimerTask(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.isPlaying)
			activity.seekHandler.sendMessage(activity.seekHandler.obtainMessage(1, activity.lastKeyCode, activity.keyRepeatCount));
		activity.lastKeyCode = 0;
		activity.keyRepeatCount = 0;
	}
}
