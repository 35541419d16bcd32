/*
 * States a service can be in, including the transitional starting and stopping states.
 */
package com.zennolia.service;

public enum ServiceState {
	UNKNOWN,
	STARTED,
	STOPED,
	STARTING,
	STOPPING
}
