/*
 * Enumerates four animation kinds: fade, fly-in, scale and popup.
 */
package com.milelia;

public enum AnimationType {
	FADE, FLYIN, SCALE, POPUP;
}
