/*
 * Passes an APK download result on to an UpgradeCallback, first changing the downloaded file's
 * permissions before it reports success.
 */
package com.common.utils;

import java.io.File;
import java.io.IOException;

class ApkDownloadListener implements DownloadListener {
	final UpgradeManager manager;
	private final UpgradeCallback callback;
	ApkDownloadListener(UpgradeManager manager, UpgradeCallback callback) {
		this.manager = manager;
		this.callback = callback;
	}
	@Override
	public void onSuccess() {
		File file = manager.context.getFileStreamPath("DMRRender.apk");
		
		try {			
			// Mode 644 lets processes other than this app read the file in the private files
			// directory, such as the installer that installApk opens. If the command cannot start
			// or the wait is interrupted, failure is reported instead of success.
			String command = "chmod 644 " + file.getAbsolutePath();
			Process p = Runtime.getRuntime().exec(command);			
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
			callback.onFailure();
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			callback.onFailure();
			return;
		}
		callback.onSuccess();
	}

	@Override
	public void onFailure() {
		callback.onFailure();
	}
}
