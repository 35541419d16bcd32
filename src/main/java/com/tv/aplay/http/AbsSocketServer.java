/*
 * Accepting side of a socket server: startServer starts the base ClientSocket and then a thread
 * running AcceptLoop, and stop ends that thread, interrupts and joins each thread in connections,
 * then closes the base. connections holds Thread objects and is guarded by connectionsLock.
 */
package com.tv.aplay.http;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbsSocketServer extends ClientSocket {
	private Thread acceptThread = null;

	protected LinkedList connections = new LinkedList();
	protected ReentrantLock connectionsLock = new ReentrantLock(true);

	protected int timeoutSeconds;
	protected int requestTimeout;

	public void stop() {
		// The accept thread is joined first, so it has finished before the connection threads are
		// interrupted.
		stopThread();
		closeConnections();
		super.close();
	}

	public void startServer() throws ServerException {
		super.start();
		startThread();
	}

	protected void startThread() {
		acceptThread = new Thread(new AcceptLoop(this));
		acceptThread.start();
	}

	protected void stopThread() {
		if (acceptThread != null) {
			acceptThread.interrupt();
			try {
				acceptThread.join();
			} catch (InterruptedException e) {
			}
			acceptThread = null;
		}
	}

	protected void closeConnections() {
		Thread[] shuffle = null;
		try {
			// pull out all the threads and attempt to interrupt them
			connectionsLock.lock();
			if (!connections.isEmpty()) {
				shuffle = new Thread[connections.size()];
				ListIterator iter = connections.listIterator();
				int index = 0;
				while (iter.hasNext()) {
					shuffle[index] = (Thread) iter.next();
					shuffle[index].interrupt();
					index++;
				}
			}
		} finally {
			connectionsLock.unlock();
		}

		// Joins run after the lock is released, so the lock is not held while waiting for threads
		// to finish.
		if (shuffle != null) {
			for (int i = 0; i < shuffle.length; ++i) {
				// join with interrupted thread to give it time to clean up
				try {
					shuffle[i].join();
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	protected SocketChannel acceptConnection() throws IOException {
		while (!Thread.currentThread().isInterrupted()) {
			// wait for something to happen
			if (this.selector == null)
				return null;
			int keysReady = 0;
			try {
				// Waits at most timeoutSeconds*1000 ms, e.g. 1 second gives 1000 ms between
				// interrupt checks; a value of 0 would make select block until a key is ready.
				keysReady = this.selector.select(timeoutSeconds * 1000);
			} catch (ClosedSelectorException ex) {
				ex.printStackTrace();
				continue; // bail on accept and try again
			} catch (IOException ioex) {
				ioex.printStackTrace();
				throw ioex;
			} catch (Exception ex) {
				ex.printStackTrace();
				continue; // bail on accept and try again
			}
			// process the fired event
			if (keysReady > 0) {
				Iterator iter = null;
				try {
					iter = selector.selectedKeys().iterator();
					// Only the first selected key is taken per call; the finally removes it from
					// the selected set so the next select does not report it again.
					SelectionKey key = (SelectionKey) iter.next();
					return ((ServerSocketChannel) key.channel()).accept();
				} catch (ClosedChannelException ex) {
					ex.printStackTrace();
					return null;
				} catch (NullPointerException ex) {
					ex.printStackTrace();
					return null;
				} catch (IOException ioex) {
					ioex.printStackTrace();
					throw ioex;
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				} finally {
					if (iter != null)
						iter.remove();
				}
			}
		}

		return null;
	}
}
