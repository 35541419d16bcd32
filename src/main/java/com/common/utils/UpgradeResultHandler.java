/*
 * Records the outcome of downloading one version and ends the check by posting what 2 to the
 * manager's handler. Success saves the version code with isEnabled as the force flag. Failure
 * deletes the file and saves 0 and false, so shouldUpgrade returns false.
 */
package com.common.utils;

class UpgradeResultHandler implements UpgradeCallback {
	final UpgradeManager manager;
	private final Item versionInfo;
	UpgradeResultHandler(UpgradeManager manager, Item versionInfo) {
		this.manager = manager;		
		this.versionInfo = versionInfo;
	}
	
	@Override
	public void onSuccess() {
		manager.setForceUpgrade(true);
		manager.saveConfig(manager.context, versionInfo.getCode(), versionInfo.isEnabled());
		manager.setPendingNotify(true);
		manager.handler.sendEmptyMessage(2);
	}

	@Override
	public void onFailure() {
		manager.deleteApk();
		manager.setForceUpgrade(false);
		manager.saveConfig(manager.context, 0, false);
		manager.handler.sendEmptyMessage(2);
	}
}
