/*
 * Base for one connection handler: attach stores the channel and switches it to non-blocking mode,
 * subclasses supply run, and close releases the channel.
 */
package com.tv.aplay.http;

import com.tv.aplay.protocol.message.AirPlayRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * One connection bound to a non-blocking channel; reads and writes go through SocketUtil with a
 * timeout.
 */
public abstract class AbsSocketHandler {
	protected ClientSocket server = null;
	protected SocketChannel channel = null;

	public AbsSocketHandler(ClientSocket server) {
		this.server = server;
	}

	public abstract void run();

	public int read(ByteBuffer buffer, long timeOut) {
		return SocketUtil.readBuffer(channel, buffer,
				timeOut);
	}

	public void close() {
		if (channel != null) {
			try {
				channel.close();
				// Cleared after a successful close, so a repeated close does nothing.
				channel = null;
			} catch (IOException ex) {
			}
		}
	}
	
	public boolean handleEvent(AirPlayRequest m) {
		return false;
	}

	public boolean write(String content, long timeOut) {
		return SocketUtil.writeAll(channel, content, timeOut);
	}

	public boolean attach(SocketChannel incomingChannel) {
		boolean ret = true;
		channel = incomingChannel;
		try {
			// If this fails, attach reports false but the channel stays assigned.
			channel.configureBlocking(false);
		} catch (IOException iox) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Needs an attached, connected channel.
	 */
	protected String getRemoteIp() {
		return ((InetSocketAddress) channel.socket().getRemoteSocketAddress())
				.getAddress().getHostAddress();
	}
}
