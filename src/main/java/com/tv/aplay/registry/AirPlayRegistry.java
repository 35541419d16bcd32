package com.tv.aplay.registry;

import com.tv.aplay.http.AirPlayHttpServer;
import com.tv.aplay.listener.TunesServer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the live servers and the RAOP server behind separate fair locks; the start lock serializes client
 * admission across servers.
 */
public class AirPlayRegistry {
	private static AirPlayHttpServer server = null;
	private static AirPlayHttpServer slideshowServer = null;
	private static TunesServer tunesServer = null;
	private static ReentrantLock startLock = new ReentrantLock(true);
	private static ReentrantLock serverLock = new ReentrantLock(true);
	private static ReentrantLock tunesServerLock = new ReentrantLock(true);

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
	
	public static void setSlideshowServer(AirPlayHttpServer s) {
		serverLock.lock();
		slideshowServer = s;
		serverLock.unlock();
	}

	public static void setTunesServer(TunesServer m) {
		tunesServerLock.lock();
		tunesServer = m;
		tunesServerLock.unlock();
	}

	/**
	 * Does nothing while no RAOP server is set; the name is passed on under its lock so a
	 * concurrent clear cannot interleave.
	 */
	public static void setTunesServerName(String name) throws InterruptedException {
		tunesServerLock.lockInterruptibly();
		try {
			if (tunesServer != null)
				tunesServer.setName(name);
		} finally {
			tunesServerLock.unlock();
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
	
	public static void clearSlideshowServer() {
		serverLock.lock();
		slideshowServer = null;
		serverLock.unlock();
	}
	
	public static void clearTunesServer() {
		tunesServerLock.lock();
		tunesServer = null;
		tunesServerLock.unlock();
	}

	/**
	 * 断开当前服务的所有连接
	 * @throws InterruptedException 
	 */
	public static void disconnectAll() throws InterruptedException {
		serverLock.lockInterruptibly();
		try {
			if (server != null)
				server.disconnectAll();
		} finally {
			serverLock.unlock();
		}
	}

}
