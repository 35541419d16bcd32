package com.tv.aplay.protocol.message;

import com.tv.aplay.http.AbsSocketHandler;

/** A command that is answered on the connection that asked for it. */
public abstract class ServerCommand extends AirPlayRequest {
	/**
	 * The connection the reply goes back to; set once in the constructor and never replaced.
	 */
	private final AbsSocketHandler server;

	protected ServerCommand(int type, AbsSocketHandler server) {
		super(type);
		this.server = server;
	}

	public AbsSocketHandler getServer() {
		return server;
	}
}
