package com.tv.aplay;

import java.util.TimerTask;

/** Updates the progress views on the UI thread. */
class ProgressTimerTask extends TimerTask {
	private final VideoActivity activity;

	ProgressTimerTask(VideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Timer threads must not touch views, so the update runs on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.updateProgress();
			}
		});
	}
}
