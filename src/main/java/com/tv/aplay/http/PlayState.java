/*
 * Player states that notifyPlayState turns into queued event strings.
 */
package com.tv.aplay.http;

public enum PlayState {
	LOADING, PLAYING, PAUSED, STOPPED, SLIDESHOW_GETDATA, SLIDESHOW_PLAYING, SLIDESHOW_STOPPED, PHOTO_STOPPED, DO_NOTHING
}
