/*
 * The slideshow state string under type 202; null until set, and read back through
 * getSlideshowState.
 */
package com.tv.aplay.protocol.message;

/** PUT /slideshows/1: "playing" or "stopped". */
public class SlideshowStateCommand extends AirPlayRequest {
	private String state;

	public SlideshowStateCommand() {
		super(202);
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSlideshowState() {
		return state;
	}
}
