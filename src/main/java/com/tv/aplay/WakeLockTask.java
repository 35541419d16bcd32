/*
 * Each run reads RenderService's state once and turns it into one empty message on the given
 * activity's handler, so the screen reacts on its own thread.
 */
package com.tv.aplay;

import com.zennolia.dmrender.BaseActivity;
import com.zennolia.service.RenderService;
import com.zennolia.service.ServiceState;

/**
 * Reports the render service's current state to the screen: 1001 starting, 1002 running, 1005
 * stopping, 1006 stopped.
 */
class WakeLockTask implements Runnable {
	private final BaseActivity activity;

	WakeLockTask(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// If the state matches none of the four checks, no message is sent.
		ServiceState state = RenderService.getState();
		if (state == ServiceState.STARTING) {
			activity.handler.sendEmptyMessage(1001);
		} else if (state == ServiceState.STARTED) {
			activity.handler.sendEmptyMessage(1002);
		} else if (state == ServiceState.STOPPING) {
			activity.handler.sendEmptyMessage(1005);
		} else if (state == ServiceState.STOPED) {
			activity.handler.sendEmptyMessage(1006);
		}
	}
}
