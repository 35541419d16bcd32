/*
 * Posted work that ends the app through MainSettingActivity.exitApp when it runs.
 */
package com.tv.aplay;

class RestartProcessRunnable implements Runnable {
	private final MainSettingActivity activity;

	RestartProcessRunnable(MainSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.exitApp();
	}
}
