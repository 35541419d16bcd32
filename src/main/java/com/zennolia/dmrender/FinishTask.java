package com.zennolia.dmrender;

import java.util.TimerTask;

/**
 * 定时结束所属的 Activity
 */
class FinishTask extends TimerTask {
	final PlayerEventHandler handler;

	/**
	 * Keeps the handler so the task can reach its activity.
	 */
	FinishTask(PlayerEventHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void run() {
		// Runs on the Timer thread, not the UI thread.
		handler.activity.finish();
	}
}
