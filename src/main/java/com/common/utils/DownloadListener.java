/*
 * Outcome callbacks for DownloadThread: one for a finished copy, one for failure.
 */
package com.common.utils;

public interface DownloadListener {
	void onSuccess();
	void onFailure();
}
