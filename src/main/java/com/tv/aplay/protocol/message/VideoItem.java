package com.tv.aplay.protocol.message;

/** POST /play: the URL to play and where to start, as a fraction of the duration or seconds. */
public class VideoItem extends AirPlayRequest {
	private String url;
	/**
	 * The tests send 0.5 for a 60 s clip and expect playback near 30 s.
	 */
	private float startPosition;
	/**
	 * Null unless setSourceAddress is called.
	 */
	private String sourceAddress;

	public VideoItem() {
		super(100);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public float getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(float startPosition) {
		this.startPosition = startPosition;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}
}
