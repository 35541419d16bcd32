package com.tv.aplay.protocol;

public interface ServiceStateListener {
	/**
	 * Called when a service state has been changed
	 */
	void onServiceState(int state);
}
