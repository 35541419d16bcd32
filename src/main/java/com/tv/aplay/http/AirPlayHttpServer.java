/*
 * Concrete AirPlay server that builds an AirPlayHttpClient per connection and keeps at most one
 * AirPlaySession, the clients of one peer address. Admission takes the registry start lock, then
 * sessionLock, then clientLock; clientLock guards session and is dropped while waiting for
 * displaced clients, because their close reaches removeClient, which needs clientLock, before
 * readySignal is released. sessionLock stays held across that wait, so admissions and
 * disconnectAll run one at a time. notifyPlayState turns player states into strings queued on the
 * session's clients.
 */
package com.tv.aplay.http;

import com.common.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import com.tv.aplay.registry.AirPlayRegistry;

public class AirPlayHttpServer extends AbsSocketServer {
	private boolean initialized = false;
	AtomicInteger activeCount = null;
	AtomicInteger pendingCount = null;
	private ReentrantLock sessionLock = null;
	ReentrantLock clientLock = null;
	AirPlaySession session = null;

	@Override
	public void stop() {
		// A repeated stop, or stop before start, does nothing; fields are nulled only after
		// super.stop has joined the connection threads.
		if (this.initialized) {
			super.stop();
			activeCount = null;
			pendingCount = null;
			sessionLock = null;
			clientLock = null;
			this.initialized = false;
			Logger.debug("AirPlayHttpServerII", "afterClear");
		}
	}

	public void start(int port) throws ServerException {
		if (!this.initialized) {
			this.port = port;
			// Counters and locks exist before startServer, so connections accepted at once can use
			// them.
			activeCount = new AtomicInteger(0);
			pendingCount = new AtomicInteger(0);
			sessionLock = new ReentrantLock();
			clientLock = new ReentrantLock();
			
			super.startServer();

			this.initialized = true;
			Logger.debug("AirPlayHttpServerII", "afterinit");
		}
	}

	void removeClient(AbsAirPlayHttpClient client) throws InterruptedException {
		clientLock.lockInterruptibly();
		try {
			session.removeClient(client);
			client.readySignal.release();
			// Dropping the empty session lets the next admitted client open a new one for its own
			// address.
			if (session.isEmpty())
				session = null;
		} finally {
			clientLock.unlock();
		}
	}

	public void notifyPlayState(PlayState state, int timeStamp) {
		String strEvent = "";
		// Each state maps to a fixed string; SLIDESHOW_PLAYING appends the time stamp directly,
		// e.g. 42 gives slideshow_playing42.
		if (state == PlayState.LOADING)
			strEvent = "loading";
		else if (state == PlayState.PLAYING)
			strEvent = "playing";
		else if (state == PlayState.PAUSED)
			strEvent = "paused";
		else if (state == PlayState.STOPPED)
			strEvent = "stopped";
		else if (state == PlayState.PHOTO_STOPPED)
			strEvent = "photo_stopped";
		else if (state == PlayState.DO_NOTHING)
			strEvent = "do_nothing";
		else if (state == PlayState.SLIDESHOW_PLAYING)
			strEvent = "slideshow_playing" + String.valueOf(timeStamp);
		else if (state == PlayState.SLIDESHOW_STOPPED)
			strEvent = "slideshow_stopped";
		else if (state == PlayState.SLIDESHOW_GETDATA)
			strEvent = "slideshow_getdata";
		try {
			clientLock.lockInterruptibly();
			if (session != null) {
				// SLIDESHOW_GETDATA goes only to the slideshow queue; SLIDESHOW_STOPPED and
				// PHOTO_STOPPED go there and to the event and photo queues; every other state goes
				// to the event and photo queues only.
				if (state == PlayState.SLIDESHOW_GETDATA) {
					// request pictures
					Logger.info("tag", "dealwithSlideShowResponse PlayState.SLIDESHOW_GETDATA  " + state);
					session.queueSlideshowEvent(strEvent);
				} else {
					if (state == PlayState.SLIDESHOW_STOPPED || state == PlayState.PHOTO_STOPPED)
						session.queueSlideshowEvent(strEvent);
					session.postEvent(strEvent);
					session.queueEventData(strEvent);
				}
			}
			clientLock.unlock();
		} catch (InterruptedException e) {
		}

	}

	@Override
	protected void beforeStart() {
		// With these values select waits 1000 ms per round, and 15 consecutive read timeouts
		// before admission end a client with 408; 15 is also its write timeout.
		this.backlog = 100;
		this.timeoutSeconds = 1;
		this.requestTimeout = 15;
	}

	/*
	 * 新连接加入会话：来自其他地址时先结束旧会话的所有连接，
	 * 同一地址的Photos事件连接重连时只结束其中一个旧连接。
	 */
	void addClient(AbsAirPlayHttpClient client) throws InterruptedException {
		// These flags let the outer finally release only the locks actually taken.
		boolean getPlayLockReady = false;
		boolean getSessionLock = false;
		AbsAirPlayHttpClient[] oldClient = null;
		try {
			AirPlayRegistry.acquireStartLock();
			getPlayLockReady = true;
			sessionLock.lockInterruptibly();
			getSessionLock = true;
			clientLock.lockInterruptibly();
			boolean forceQuit = false;
			try {
				boolean needForceQuit = (session != null);
				
				if (needForceQuit) {
					// Same address and not a Photos event reconnect leaves oldClient null, so the
					// new client just joins the session.
					if (!session.isNamed(client.ipAddress))  {
						//get all other thread
						oldClient = session.getClients();
					} else {
						//when event reconnect, force quit photo thread
						if (client.connectionType == ConnectionType.EVENT) {
							if (client.userAgent.contains("Photos")) {
								oldClient = session.findPhotoClient();
								forceQuit = true;
							}
							Logger.info("tag", "dealwithSlideShowResponse 得到需要抢占的连接");
						}
					}
				}
				
			} finally {
				clientLock.unlock();
				//wait for all other thread quit because of new entry
				if (oldClient != null && oldClient.length != 0) {
					// The first event connection found is stopped first and given 1500 ms, then
					// the rest are stopped, then each displaced client is awaited until its close
					// has removed it.
					if (!forceQuit) {
						boolean hasEventConnection = false;
						for (int index = 0; index < oldClient.length; ++index) {
							if (oldClient[index].connectionType == ConnectionType.EVENT){
								oldClient[index].setForceQuit(false);
								hasEventConnection = true;
								break;
							}
						}
						// wait for event thread
						if(hasEventConnection) {
							Thread.sleep(1500);
						}
						
						for (int index = 0; index < oldClient.length; ++index) {
							if (oldClient[index].connectionType != ConnectionType.EVENT)
								oldClient[index].setForceQuit(false);
						}
						
						for (int index = 0; index < oldClient.length; ++index)
							oldClient[index].awaitReady();
					} else {
						//这里只等待该线程退出
						oldClient[0].setForceQuit(true);
						oldClient[0].awaitReady();
						Logger.info("tag", "dealwithSlideShowResponse bForceQuit");
					}
				}
			}
			clientLock.lockInterruptibly();

			try {
				// session may have become null while clientLock was released, since the last
				// displaced client's removeClient clears it.
				if (session == null) {
					session = new AirPlaySession(client.ipAddress);
					// new session: pass its address on
					AirPlayRegistry.setTunesServerName(client.ipAddress);
				}
				session.addClient(client);
			} finally {
				clientLock.unlock();
			}
		} finally {
			if (getSessionLock)
				sessionLock.unlock();
			if (getPlayLockReady)
				AirPlayRegistry.releaseStartLock();
		}
	}

	@Override
	protected AbsSocketHandler createHandler() {
		return new AirPlayHttpClient(this);
	}

	public void disconnectAll() throws InterruptedException {
		boolean getSessionLock = false;
		AbsAirPlayHttpClient[] oldClient = null;
		try {
			// Same stopping order as addClient, without admitting anyone or taking the registry
			// start lock.
			sessionLock.lockInterruptibly();
			getSessionLock = true;
			clientLock.lockInterruptibly();
			try {
				if (session != null) {
					//get all other thread
					oldClient = session.getClients();
				}
				
			} finally {
				clientLock.unlock();
				//wait for all other thread quit
				if (oldClient != null && oldClient.length != 0) {
					boolean hasEventConnection = false;
					for (int index = 0; index < oldClient.length; ++index) {
						if (oldClient[index].connectionType == ConnectionType.EVENT){
							oldClient[index].setForceQuit(false);
							hasEventConnection = true;
							break;
						}
					}
					// wait for event thread
					if(hasEventConnection) {
						Thread.sleep(1500);
					}
					
					for (int index = 0; index < oldClient.length; ++index) {
						if (oldClient[index].connectionType != ConnectionType.EVENT)
							oldClient[index].setForceQuit(false);
					}
					
					for (int index = 0; index < oldClient.length; ++index)
						oldClient[index].awaitReady();
				}
			}
		} finally {
			if (getSessionLock)
				sessionLock.unlock();
		}
	}

}
