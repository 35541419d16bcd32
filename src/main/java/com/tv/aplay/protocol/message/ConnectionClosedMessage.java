package com.tv.aplay.protocol.message;

/** POST /stop, or the last connection closing (silent: nobody waits for an answer). */
public class ConnectionClosedMessage extends AirPlayRequest {
	private boolean silent;
	private boolean photo;

	public ConnectionClosedMessage() {
		// Type 101. silent and photo stay false until set.
		super(101);
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	public boolean isSilent() {
		return silent;
	}

	public void setPhoto(boolean photo) {
		this.photo = photo;
	}

	public boolean isPhoto() {
		return photo;
	}
}
