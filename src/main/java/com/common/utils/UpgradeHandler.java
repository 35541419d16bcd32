/*
 * Runs upgrade steps on the thread whose Looper it was created on. What 0 continues into
 * checkUpdate, while 1 (no version info) and 2 (download finished) end the check by clearing
 * checking.
 */
package com.common.utils;

import android.os.Handler;
import android.os.Message;

class UpgradeHandler extends Handler {
	final UpgradeManager manager;
	
	UpgradeHandler(UpgradeManager manager) {
		this.manager = manager;
	}
	@Override
	public void handleMessage(Message message) {
		switch(message.what) {
		case 0:
			manager.checkUpdate();
			break;
		case 1:
			manager.checking = false;
			break;
		case 2:
			manager.checking = false;
			break;
		default:
			break;
		}
	}
}
