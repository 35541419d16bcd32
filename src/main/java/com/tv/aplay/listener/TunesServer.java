/*
 * Runs a TCP listener thread that hands each accepted socket to a new ClientConnection thread, and
 * tracks at most one current session with its token. bindSocket must run before start(), since
 * run() uses the socket it creates. switchSession makes a session current: under the registry's
 * start lock and sessionLock it disconnects all registered connections, stops the previous session
 * if it differs, posts an AudioItem and waits, then records the new session. stateLock guards
 * currentSession and currentToken; it is reentrant, so closeSession and switchSession can call the
 * stop and pause helpers while holding it.
 */
package com.tv.aplay.listener;

import com.common.utils.Logger;
import com.common.utils.PostUtil;
import com.tv.aplay.protocol.message.AudioItem;
import com.tv.aplay.registry.AirPlayRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class listens on a certain port for incoming connections and creates a
 * ClientConnection instance for every connection.
 */
public class TunesServer extends Thread {
	private ServerSocket serverSocket = null;

	private int port = 0;

	/**
	 * run() loops while it is false; shutdown() sets it.
	 */
	private volatile boolean stopRequested = false;

	private ClientConnection currentSession = null;

	private String currentToken = "";

	private ReentrantLock sessionLock = new ReentrantLock();

	private ReentrantLock stateLock = new ReentrantLock();

	private byte[] macAddress;

	private ConnectionHandler handler;

	public TunesServer(ConnectionHandler connectionHandler, String macAddress,
			int port) {
		this.port = port;

		this.macAddress = parseMacAddress(macAddress);

		this.handler = connectionHandler;
	}

	/** Stops the current session and frees up all resources. */
	private void stopCurrentSession() {
		stateLock.lock();
		try {
			if (this.currentSession != null) {
				// The port looked up for the session's host is passed to close(); it stays 0 when
				// no handler was given.
				int height = 0;
				if (this.handler != null)
					height = this.handler
							.lookupPort(this.currentSession.getHost());
				this.currentSession.close(height);
				try {
					// Waits for the session thread to end, so the caller returns only after that
					// session has finished; an interrupt is printed and otherwise ignored.
					this.currentSession.join();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				this.currentSession = null;
				this.currentToken = "";
			}
		} finally {
			stateLock.unlock();
		}
	}

	private void pauseCurrentSession() {
		stateLock.lock();
		try {
			if (this.currentSession != null) {
				this.currentSession.pause();
			}
		} finally {
			stateLock.unlock();
		}
	}

	public void bindSocket() {
		try {
			// Uses a backlog of 50 pending connections; if the configured port cannot be bound,
			// port 0 lets the system pick a free one.
			serverSocket = new ServerSocket(port, 50, bindAddress());
		} catch (IOException err1) {
			try {
				serverSocket = new ServerSocket(0, 50, bindAddress());
			} catch (IOException err2) {
				Logger.debug("TunesServer",
						"start service failed: " + err2.getMessage());
				return;
			}
		} finally {
			// Runs even after the second failure returns, with no socket then.
			if (serverSocket != null) {
				// port then holds the real local port, e.g. a busy configured 5000 becomes
				// whatever port the system chose, and getPort reports that value.
				port = serverSocket.getLocalPort();
			}
		}

	}

	/** The address that the mDNS records announce ("mdns.address"), when set; else every address. */
	private static InetAddress bindAddress() throws IOException {
		String address = System.getProperty("mdns.address");
		return address == null ? null : InetAddress.getByName(address);
	}

	public void switchSession(ClientConnection session, String token, boolean paststate) {
		boolean sessionStarted = false;
		AirPlayRegistry.lockStart();
		try {
			sessionLock.lock();
			try {
				try {
					// If interrupted, it returns early with the interrupt flag restored, and no
					// session change happens; the finally blocks still release both locks.
					AirPlayRegistry.disconnectAll();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				stateLock.lock();
				try {
					// Making the same session current again changes nothing, so no AudioItem is
					// posted.
					if (session != this.currentSession) {
						sessionStarted = true;
						stopCurrentSession();
					}

				} finally {
					stateLock.unlock();
				}
				if (sessionStarted) {
					try {
						AudioItem ai = new AudioItem(paststate);
						// The AudioItem is posted while stateLock is free, so closeSession can run
						// during the wait; currentSession stays null until the new one is stored
						// below.
						PostUtil.postAndWait(ai);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				stateLock.lock();
				try {
					if (sessionStarted) {
						this.currentSession = session;
						this.currentToken = token;
					}
				} finally {
					stateLock.unlock();
				}
			} finally {
				sessionLock.unlock();
			}
		} finally {
			AirPlayRegistry.releaseStartLock();
		}

	}

	/**
	 * Each colon-separated token is read as hex into the next byte, e.g. "01:02:03:04:05:FF" gives
	 * 1,2,3,4,5,-1. Fewer than six tokens leave trailing zeros, more than six throw
	 * ArrayIndexOutOfBoundsException, and a non-hex token throws NumberFormatException.
	 */
	public byte[] parseMacAddress(String macAddress) {
		byte[] macAddr = new byte[6];
		String[] tokens = macAddress.split(":");
		for (int i = 0; i < tokens.length; i++) {
			macAddr[i] = (byte) Integer.parseInt(tokens[i], 16);
		}
		return macAddr;
	}

	public int getPort() {
		return port;
	}

	public void setServiceName(String serviceName) {
	}

	public void shutdown() {
		// The accept loop sees this within about a second, because accept() times out every 1000
		// ms.
		stopRequested = true;
	}

	public void closeSession(String token) {
		stateLock.lock();
		try {
			// A matching token pauses the current session and any other token stops it; with no
			// current session, both do nothing.
			if (this.currentToken.equals(token))
				pauseCurrentSession();
			else {
				stopCurrentSession();
			}
		} finally {
			stateLock.unlock();
		}
	}

	@Override
	public void run() {
		Logger.debug("TunesServer", "start service. port:" + port);
		try {
			serverSocket.setSoTimeout(1000);
			while (!stopRequested) {
				try {
					Socket sock = serverSocket.accept();
					Logger.debug("TunesServer",
							"got connection from " + sock.toString());
					// Each accepted socket gets its own ClientConnection thread, given the MAC
					// bytes and this server; run() keeps no reference to it.
					ClientConnection clientConnection = new ClientConnection(
							macAddress, sock, this);
					clientConnection.start();
				} catch (SocketTimeoutException e) {
				}

			}
		} catch (IOException err) {
			// An accept or socket error ends the thread with a RuntimeException, after the finally
			// block has stopped the session and closed the socket.
			throw new RuntimeException(err);
		} finally {
			try {
				stopCurrentSession();
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Logger.debug("TunesServer", "service stopped");
	}
}
