/*
 * A fixed RAOP position and duration under type 3006.
 */
package com.tv.aplay.protocol.message;

/** The RAOP track's position and duration in seconds. */
public class ProgressMessage extends AirPlayRequest {
	private final long position;
	private final long duration;

	public ProgressMessage(long position, long duration) {
		super(3006);
		this.position = position;
		this.duration = duration;
	}

	public long getPosition() {
		return position;
	}

	public long getDuration() {
		return duration;
	}

	public boolean isDurationValid() {
		// False when no duration is known or the position has run past it, for example position
		// 200 with duration 180.
		return duration > 0 && position <= duration;
	}
}
