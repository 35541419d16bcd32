/*
 * Worker-thread step of an upgrade check: it fetches version info when none is cached. It then
 * posts what 0 to the manager's handler if info is available, or what 1 if not.
 */
package com.common.utils;

class UpgradeCheckTask implements Runnable {
	final UpgradeManager manager;
	UpgradeCheckTask(UpgradeManager manager) {
		this.manager = manager;
	}
	//版本信息只获取一次
	@Override
	public void run() {	
		if (manager.versionInfo == null) {
			manager.versionInfo = manager.dataProvider.fetchUpgradeInfo();
		}		
		if (manager.versionInfo != null) {
			manager.handler.sendEmptyMessage(0);
		} else {
			manager.handler.sendEmptyMessage(1);
		}
	}
}
