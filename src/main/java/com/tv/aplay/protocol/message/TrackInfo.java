/*
 * A RAOP track's title and artist under type 3004, both fixed at construction; the audio screen
 * shows them.
 */
package com.tv.aplay.protocol.message;

/** The RAOP track's title and artist. */
public class TrackInfo extends AirPlayRequest {
	private final String title;
	private final String artist;

	public TrackInfo(String title, String artist) {
		super(3004);
		this.title = title;
		this.artist = artist;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}
}
