/*
 * Holds the duration and position, in seconds, for a GET /scrub answer; both read 0 until set.
 */
package com.tv.aplay.protocol.message;

import com.tv.aplay.http.AbsSocketHandler;

/** GET /scrub: duration and position in seconds. */
public class ProgressCommand extends ServerCommand {
	private float duration;
	private float position;

	public ProgressCommand(AbsSocketHandler server) {
		// 0x800066 & 0xFFFF0000 leaves 0x800000, so the connection answers it.
		super(0x800066, server);
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public float getPosition() {
		return position;
	}

	public void setPosition(float position) {
		this.position = position;
	}
}
