package com.tv.aplay.protocol.message;

/** Stops every AirPlay screen, so that a DLNA item can play. */
public class StopRequest extends AirPlayRequest {
	/**
	 * Carries no data: the type code 4000 is all it holds.
	 */
	public StopRequest() {
		super(4000);
	}
}
