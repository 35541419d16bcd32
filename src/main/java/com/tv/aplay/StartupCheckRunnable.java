package com.tv.aplay;

import com.common.utils.DeviceUtils;
import com.zennolia.service.RenderService;

/**
 * On a build that does not start the service at boot, opening the screen starts it.
 */
class StartupCheckRunnable implements Runnable {
	private final MainSettingActivity activity;

	StartupCheckRunnable(MainSettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!DeviceUtils.isServiceRunning(activity, RenderService.class.getName())) {
			// Called only when the service is not running, so a running service is left as it is.
			activity.app.changeServiceState();
		}
	}
}
