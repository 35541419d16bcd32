/*
 * Background worker that CrashHandler starts on a crash. It writes the log if logging is enabled,
 * then may show the error overlay and schedule an automatic exit after restartDelay.
 */
package com.common.utils;

import android.os.Handler;
import android.os.Looper;

class CrashSaveThread extends Thread {
	final CrashHandler crashHandler;
	private final Throwable throwable;

	CrashSaveThread(CrashHandler crashHandler, Throwable throwable) {
		this.crashHandler = crashHandler;
		this.throwable = throwable;
	}

	@Override
	public void run() {
		if (crashHandler.logEnabled) {
			crashHandler.saveCrashLog(throwable);
		}

		if (crashHandler.errorViewEnabled && !crashHandler.errorViewShowing) {
			// A Handler needs a looper on this thread; Looper.loop then blocks here to run the
			// delayed ExitCheckRunnable.
			Looper.prepare();

			crashHandler.showErrorView();
			new Handler().postDelayed(new ExitCheckRunnable(this),
					CrashHandler.restartDelay);

			Looper.loop();
		}
	}
}
