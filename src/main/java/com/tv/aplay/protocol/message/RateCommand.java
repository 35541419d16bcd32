/*
 * Holds the POST /rate value under type 103; it reads 0, a pause, until set.
 */
package com.tv.aplay.protocol.message;

/** POST /rate?value=: 0 pauses, 1 plays. */
public class RateCommand extends AirPlayRequest {
	private float rate;

	public RateCommand() {
		super(103);
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}
}
