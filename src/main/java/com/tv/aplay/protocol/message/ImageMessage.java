/*
 * Carries one album-art bitmap under type code 3005, fixed once constructed.
 */
package com.tv.aplay.protocol.message;

import android.graphics.Bitmap;

/** The RAOP track's album art. */
public class ImageMessage extends AirPlayRequest {
	private final Bitmap bitmap;

	public ImageMessage(Bitmap bitmap) {
		super(3005);
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
