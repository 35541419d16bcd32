/*
 * Checked exception from starting a server, carrying a duration value.
 */
package com.tv.aplay.http;

public class ServerException extends Exception {
	
	protected long duration;
	
	public ServerException(long duration) {
		this.duration = duration;
	}

}
