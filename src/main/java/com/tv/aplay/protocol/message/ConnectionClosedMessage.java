package com.tv.aplay.protocol.message;

/** POST /stop, or the last connection closing (silent: nobody waits for an answer). */
public class ConnectionClosedMessage extends AirPlayRequest {
	private boolean closed;
	private boolean photo;

	public ConnectionClosedMessage() {
		super(101);
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isSilent() {
		return closed;
	}

	public void setPhoto(boolean photo) {
		this.photo = photo;
	}

	public boolean isPhoto() {
		return photo;
	}
}
