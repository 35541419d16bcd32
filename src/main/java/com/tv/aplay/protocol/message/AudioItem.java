package com.tv.aplay.protocol.message;

/** A RAOP sender takes over: the screen in front yields before its session starts. */
public class AudioItem extends AirPlayRequest {
	private final boolean paststate;

	public AudioItem(boolean paststate) {
		// Type 3001. paststate comes unchanged from switchSession.
		super(3001);
		this.paststate = paststate;
	}

	public boolean isPaststate() {
		return paststate;
	}
}
