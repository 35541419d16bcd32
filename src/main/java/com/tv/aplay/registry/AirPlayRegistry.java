package com.tv.aplay.registry;

import com.tv.aplay.http.AirPlayHttpServer;
import com.tv.aplay.listener.TunesServer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the live servers and listener behind separate fair locks; the start lock serializes client
 * admission across servers.
 */
public class AirPlayRegistry {
	private static AirPlayHttpServer server = null;
	private static AirPlayHttpServer secondServer = null;
	private static TunesServer listener = null;
	private static ReentrantLock startLock = new ReentrantLock(true);
	private static ReentrantLock serverLock = new ReentrantLock(true);
	private static ReentrantLock listenerLock = new ReentrantLock(true);

	/**
	 * Interruptible so a thread waiting to admit a client can be cancelled; the caller must call
	 * releaseStartLock afterwards.
	 */
	public static void acquireStartLock() throws InterruptedException {
		startLock.lockInterruptibly();
	}

	public static void setServer(AirPlayHttpServer s) {
		serverLock.lock();
		server = s;
		serverLock.unlock();
	}
	
	public static void setSecondServer(AirPlayHttpServer s) {
		serverLock.lock();
		secondServer = s;
		serverLock.unlock();
	}

	public static void setListener(TunesServer m) {
		listenerLock.lock();
		listener = m;
		listenerLock.unlock();
	}

	/**
	 * Does nothing while no listener is set; the name is passed on under the listener lock so a
	 * concurrent clear cannot interleave.
	 */
	public static void postEvent(String name) throws InterruptedException {
		listenerLock.lockInterruptibly();
		try {
			if (listener != null)
				listener.setName(name);
		} finally {
			listenerLock.unlock();
		}
	}

	public static void lockStart() {
		startLock.lock();
	}


	public static void releaseStartLock() {
		startLock.unlock();
	}

	public static void clearServer() {
		serverLock.lock();
		server = null;
		serverLock.unlock();
	}
	
	public static void clearSecondServer() {
		serverLock.lock();
		secondServer = null;
		serverLock.unlock();
	}
	
	public static void clearListener() {
		listenerLock.lock();
		listener = null;
		listenerLock.unlock();
	}

	/**
	 * 断开当前服务的所有连接
	 * @throws InterruptedException 
	 */
	public static void dispatchServer() throws InterruptedException {
		serverLock.lockInterruptibly();
		try {
			if (server != null)
				server.disconnectAll();
		} finally {
			serverLock.unlock();
		}
	}

}
