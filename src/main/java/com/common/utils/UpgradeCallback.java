/*
 * Receives the outcome of an APK download through either onSuccess or onFailure.
 */
package com.common.utils;

public interface UpgradeCallback {
	void onSuccess();
	void onFailure();
}
