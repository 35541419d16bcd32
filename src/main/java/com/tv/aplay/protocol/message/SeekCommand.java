/*
 * The POST /scrub seek target under type 102; it reads 0 seconds until setPosition runs.
 */
package com.tv.aplay.protocol.message;

/** POST /scrub?position=: the target in seconds. */
public class SeekCommand extends AirPlayRequest {
	private float position;

	public SeekCommand() {
		super(102);
	}

	public void setPosition(float position) {
		this.position = position;
	}

	public float getPosition() {
		return position;
	}
}
