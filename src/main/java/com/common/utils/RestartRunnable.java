/*
 * Restarts the app after a crash. It asks AlarmManager to start the package's launch activity one
 * second from now and then calls exitApp, so the alarm, held by the system, fires after this
 * process is gone.
 */
package com.common.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class RestartRunnable implements Runnable {
	final CrashHandler crashHandler;

	RestartRunnable(CrashHandler crashHandler) {
		this.crashHandler = crashHandler;
	}

	@Override
	public void run() {
		Intent mStartActivity = crashHandler.context.getPackageManager()
				.getLaunchIntentForPackage(crashHandler.context.getPackageName());
		PendingIntent mPendingIntent = PendingIntent.getActivity(crashHandler.context, 0,
				mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager) crashHandler.context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake a sleeping device.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);

		crashHandler.exitApp();
	}
}
