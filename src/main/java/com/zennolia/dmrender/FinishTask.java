package com.zennolia.dmrender;

import java.util.TimerTask;

/**
 * 定时结束所属的 Activity
 */
class FinishTask extends TimerTask {
	final PlayerMessageHandler2 playbackState;

	/**
	 * Keeps the state object so the task can reach its activity.
	 */
	FinishTask(PlayerMessageHandler2 playbackstate) {
		super();
		playbackState = playbackstate;
	}

	@Override
	public void run() {
		// Runs on the Timer thread, not the UI thread.
		playbackState.activity.finish();
	}
}
