/*
 * Holds one parsed DIDL-Lite entry: ids, title, class, media-type flags, resources, album arts and
 * subtitle data, filled in by the constructor and setters. Equality and hashing use id, resource
 * URI and track number together, and getArtist prefers the first performer over the stored artist.
 */
package org.syvorix.metadata;

import java.io.Serializable;
import java.util.List;

public class MediaItem implements Serializable {
	private String id;
	private String title;
	private String artist;
	public void setResourceUri(String resourceUri) {
		this.resourceUri = resourceUri;
	}

	private String album;
	private String upnpClass;
	private String resourceUri;
	private String albumArtUri;
	private String subtitleType;
	private String subtitleUri;
	private int trackNumber;
	private String duration;
	private List<MediaResource> resources;
	private List<AlbumArt> albumArts;
	private List performers;
	private boolean audio =false;
	private boolean video = false;
	private boolean image = false;

	public void setPerformers(List performers) {
		this.performers = performers;
	}

	public void setAudio(boolean audio) {
		this.audio = audio;
	}

	/**
	 * When performers is non-empty its first entry overwrites the artist field before being
	 * returned, so the change persists on the object.
	 */
	public String getArtist() {
		if (performers != null && performers.size() > 0) {
			artist = (String) performers.get(0);
		}
		return artist;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setResources(List resources) {
		this.resources = resources;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}


	public int getTrackNumber() {
		return trackNumber;
	}

	public void setAlbumArtUri(String albumArtUri) {
		this.albumArtUri = albumArtUri;
	}

	public void setAlbumArts(List albumArts) {
		this.albumArts = albumArts;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public String getUpnpClass() {

		return upnpClass;
	}

	public void setSubtitleType(String subtitleType) {
		this.subtitleType = subtitleType;
	}

	public MediaItem(){super();}
	public MediaItem(String id, String title, String artist, String album,
			String upnpClass) {
		super();
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.upnpClass = upnpClass;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public void setSubtitleUri(String subtitleUri) {
		this.subtitleUri = subtitleUri;
	}

	/**
	 * Two items are equal when their ids, resource URIs and track numbers match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MediaItem) {
			System.out.println(getTitle() + ":" + getTrackNumber() + "=="
					+ ((MediaItem) o).getTrackNumber() + ":"
					+ ((MediaItem) o).getTitle());
			MediaItem other = (MediaItem) o;
			// String.valueOf turns a null id or resource URI into "null", so two nulls compare
			// equal and no NullPointerException arises.
			return getTrackNumber() == other.getTrackNumber() && String.valueOf(id).equals(String.valueOf(other.id))
					&& String.valueOf(resourceUri).equals(String.valueOf(other.resourceUri));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, with null written as "null" in both, so equal
		// items always hash alike.
		return (String.valueOf(id) + resourceUri).hashCode() * 31 + trackNumber;
	}

	public String getDuration() {
		return duration;
	}

	public List<MediaResource> getResources() {
		return resources;
	}




	public List<AlbumArt> getAlbumArts() {
		return albumArts;
	}

	@Override
	public String toString() {
		// Reads the artist field directly, so a performer shows here only after getArtist has
		// replaced it.
		return artist + ":" + title;
	}
}
