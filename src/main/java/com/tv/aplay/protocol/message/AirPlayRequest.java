package com.tv.aplay.protocol.message;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A request passed between the AirPlay connections, MainHandler and the screens. Its type code
 * picks the handling; a waiter sleeps on its lock and condition until ReplyDispatcher sets the
 * result.
 */
public abstract class AirPlayRequest {
	private final int type;
	private ReentrantLock lock;
	private Condition condition;
	/**
	 * Volatile so a waiter on another thread sees the result once it is set.
	 */
	private volatile CommandState state = CommandState.UNKNOWN;

	protected AirPlayRequest(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/** The high bits of the type: 0x800000 marks a command answered by the connection itself. */
	public int getFlags() {
		// For example 0x800001 gives 0x800000, while small codes such as 3001 give 0.
		return type & 0xFFFF0000;
	}

	public ReentrantLock getLock() {
		return lock;
	}

	public void setLock(ReentrantLock lock) {
		this.lock = lock;
	}

	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setResult(CommandState state) {
		this.state = state;
	}

	public CommandState getState() {
		return state;
	}
}
