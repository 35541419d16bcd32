/*
 * Kinds of media a session may hold, UNKNOWN until set.
 */
package com.tv.aplay.http;

public enum MediaType {
	UNKNOWN, PHOTO, VIDEO
}
