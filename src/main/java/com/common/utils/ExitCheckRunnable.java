/*
 * Timeout posted by CrashSaveThread: if the crash overlay is still showing, removes it and exits
 * the app.
 */
package com.common.utils;

class ExitCheckRunnable implements Runnable {
	final CrashSaveThread crashThread;

	ExitCheckRunnable(CrashSaveThread crashThread) {
		this.crashThread = crashThread;
	}

	@Override
	public void run() {
		if (crashThread.crashHandler.errorViewShowing) {
			crashThread.crashHandler.hideErrorView();
			crashThread.crashHandler.exitApp();
		}
	}
}
