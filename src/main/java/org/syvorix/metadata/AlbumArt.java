/*
 * Holds one album-art URI with its DLNA profile ID and turns that ID into a size rank, so a list
 * of AlbumArt objects sorts from smallest to largest. The constructor sets the profile first,
 * which fixes the size: JPEG_TN, JPEG_SM, JPEG_MED and JPEG_LRG give 0 to 3, and any other, empty
 * or null ID gives 4.
 */
package org.syvorix.metadata;

import java.io.Serializable;

public class AlbumArt implements Serializable, Comparable {
	public final int sizeTn = 0;
	public final int sizeSm = 1;
	public final int sizeMed = 2;
	public final int sizeLrg = 3;
	public final int sizeUnknown = 4;
	private final String tag = "AlbumArtURI";
	private final int minSize = 0;
	private int size = sizeUnknown;
	private String uri;
	private String profileId;

	AlbumArt(String profileId, String uri) {
		setProfileId(profileId);
		setUri(uri);
	}

	/**
	 * way of comparing two objects.
	 * 
	 * @return the difference of two object's size
	 */
	public int compareBySize(AlbumArt albumArt) {
		// Ranks lie in 0..4, so the difference cannot overflow; for example TN (0) against LRG (3)
		// gives -3.
		return getSize() - albumArt.getSize();
	}

	public String getUri() {
		return uri;
	}

	/**
	 * Values outside 0..4 are ignored and the current size is kept.
	 */
	public void setSize(int size) {
		if (size < minSize || size > sizeUnknown) {
			return;
		}
		this.size = size;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getSize() {
		return size;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
		if (profileId == null || profileId.length() == 0) {
			setSize(sizeUnknown);
			DlnaLog.debug(tag, "parse albumart:" + profileId);
			return;
		}
		if (profileId.equals("JPEG_TN")) {
			setSize(sizeTn);
		} else if (profileId.equals("JPEG_SM")) {
			setSize(sizeSm);
		} else if (profileId.equals("JPEG_MED")) {
			setSize(sizeMed);
		} else if (profileId.equals("JPEG_LRG")) {
			setSize(sizeLrg);
		} else {
			setSize(sizeUnknown);
			DlnaLog.debug(tag, "parse albumart:" + profileId);
		}
	}

	@Override
	public int compareTo(Object o) {
		return compareBySize((AlbumArt) o);
	}
}
