package com.tv.aplay.protocol.message;

/** The result of a request: UNKNOWN until the handler answers. */
public enum CommandState {
	/**
	 * SUCCESS and FAILED are set through AirPlayRequest.setResult.
	 */
	UNKNOWN, SUCCESS, FAILED
}
