/*
 * Single no-argument hook, onComplete, for signalling that work finished.
 */
package com.common.utils;

public interface Callback {
	void onComplete();
}
