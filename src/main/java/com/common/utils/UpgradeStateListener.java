/*
 * Told whether the upgrade is forced when checkUpdate finds an APK already downloaded for the
 * newer version.
 */
package com.common.utils;

public interface UpgradeStateListener {
	void onStateChanged(boolean forceUpgrade);
}
