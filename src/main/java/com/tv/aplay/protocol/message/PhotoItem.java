/*
 * Collects a picture and its asset headers under type 201; every field starts null and is set one
 * at a time, so a reader must allow for any of them being unset.
 */
package com.tv.aplay.protocol.message;

import android.graphics.Bitmap;

/** PUT /photo, or a slideshow asset: the decoded picture and its asset headers. */
public class PhotoItem extends AirPlayRequest {
	private Bitmap bitmap;
	private String transition;
	private String assetKey;
	private String assetAction;
	private String sourceAddress;

	public PhotoItem() {
		// Type 201 has no high bits, so getFlags gives 0 and the connection does not answer this
		// request itself.
		super(201);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getTransition() {
		return transition;
	}

	public void setTransition(String transition) {
		this.transition = transition;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public void setAssetKey(String assetKey) {
		this.assetKey = assetKey;
	}

	public String getAssetAction() {
		return assetAction;
	}

	public void setAssetAction(String assetAction) {
		this.assetAction = assetAction;
	}

	public String getSourceAddress() {
		return sourceAddress;
	}

	public void setSourceAddress(String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}
}
