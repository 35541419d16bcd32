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
		String fullName = "/data/data/com.changhong.dmr/files/DMRRender.apk";
		File file = new File(fullName);
		
		try {			
			String command = "chmod 644 " + file.getAbsolutePath();
			Process p = Runtime.getRuntime().exec(command);			
			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
			callback.onFailure();
		} catch (InterruptedException e) {
			e.printStackTrace();
			callback.onFailure();
		}
		callback.onSuccess();
	}

	@Override
	public void onFailure() {
		callback.onFailure();
	}
}
