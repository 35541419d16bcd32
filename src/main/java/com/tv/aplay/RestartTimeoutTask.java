package com.tv.aplay;

import java.util.TimerTask;

/** A restart that has not finished in time: 65521 ends the screen's process. */
class RestartTimeoutTask extends TimerTask {
	private final MainSettingActivity activity;

	RestartTimeoutTask(MainSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Only posts 65521; the screen's handler does the ending.
		activity.handler.sendEmptyMessage(65521);
	}
}
