/*
 * Role of a connection, set from its first non-root request.
 */
package com.tv.aplay.http;

public enum ConnectionType {
	UNKNOWN, CONTROL, EVENT, SLIDESHOW
}
