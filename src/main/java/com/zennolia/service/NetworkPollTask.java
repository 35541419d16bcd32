/*
 * One-shot check that reconciles RenderService with the network. If run-on-boot is configured and
 * the service is not running, it starts the service when a network is available. Separately, if
 * the service is running and no network is available, it stops the service.
 */
package com.zennolia.service;

import android.content.Context;
import android.content.Intent;

import com.common.utils.DeviceUtils;
import com.common.utils.Logger;
import com.zennolia.dmrender.DMRApplication;

import java.util.TimerTask;

class NetworkPollTask extends TimerTask {
	final BootAndShutdownThread receiver;

	NetworkPollTask(BootAndShutdownThread shutdwonReceiver) {
		receiver = shutdwonReceiver;
	}

	@Override
	public void run() {
		Logger.debug("BootAndShutdownReceiver","networkTimerTask  run");
		if (DMRApplication.getServerConfig(receiver.context).getBootConfig()
				&& !DeviceUtils.isServiceRunning((Context)receiver.context,
						RenderService.class.getName())) {
			if (receiver.isNetworkAvailable()) {
				Intent startService = new Intent((Context)receiver.context,
						RenderService.class);
				receiver.context.startService(startService);
			}

			Logger.info("BootAndShutdownReceiver",
					"Polling network for start renderService");
		}

		// This check runs even after the start branch above. The two conditions exclude each other
		// unless network availability changes between the calls.
		if (DeviceUtils.isServiceRunning((Context)receiver.context,
				RenderService.class.getName())
				&& !receiver.isNetworkAvailable()) {
			 receiver.context.stopService(new Intent(
					((Context)receiver.context), RenderService.class));
			Logger.info("BootAndShutdownReceiver",
					"Polling network for stop renderService");
		}
	}
}
