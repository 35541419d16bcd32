package com.tv.aplay.protocol.message;

/** A RAOP session has started: open the audio screen. */
public class AudioStartCommand extends AirPlayRequest {
	private final boolean withInfo;

	public AudioStartCommand(boolean withInfo) {
		// Type 3008. ClientConnection posts it on RECORD with withInfo false.
		super(3008);
		this.withInfo = withInfo;
	}

	public boolean isWithInfo() {
		return withInfo;
	}
}
