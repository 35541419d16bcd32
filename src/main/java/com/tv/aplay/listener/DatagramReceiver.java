package com.tv.aplay.listener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Receives packets on a DatagramSocket and sends them to a DatagramHandler.
 */
public class DatagramReceiver extends Thread {
    private DatagramSocket socket;

    private DatagramHandler handler;

    /**
     * Written under the monitor in requestStop; run() reads it only inside synchronized (this),
     * once per loop.
     */
    private boolean stopped = false;

    private int timeoutCount = 0;

    /**
     * When true, timeout counting is off. It starts true unless runOnlyOnce, and onTimeout fires
     * at most once.
     */
    private boolean timedOut = false;

    /**
     * Starts a new DatagramReceiver for the given socket.
     * 
     * @param socket
     *            The DatagramSocket to receive packets from
     * @param handler
     *            The DatagramHandler that will process the packets
     */
    public DatagramReceiver(DatagramSocket socket, DatagramHandler handler, boolean runOnlyOnce) {
	this.socket = socket;
	this.timedOut = !runOnlyOnce;

	try {
	    this.socket.setSoTimeout(500);
	} catch (SocketException e) {
	    e.printStackTrace();
	}
	this.handler = handler;

	// The thread starts from the constructor, so the handler must be ready before construction.
	start();
    }

    /** Requests to stop of the receiver. */
    public synchronized void requestStop() {
	stopped = true;
    }

    @Override
    public void run() {
	boolean stopped = this.stopped;
	byte[] b = new byte[2048];

	DatagramPacket packet = new DatagramPacket(b, b.length);
	while (!stopped) {
	    try {
		// The buffer is reset each pass so a short packet does not shrink the length used by the
		// next receive.
		packet.setData(b);

		try {
		    if (socket != null) {
			socket.receive(packet);

			handler.onPacket(socket, packet);
			// Any packet received resets the idle count, so only 41 consecutive silent timeouts
			// (about 20 s) fire onTimeout.
			timeoutCount = 0;
		    }
		} catch (SocketTimeoutException e) {
		    // check if we are connected
		    if (!timedOut) {
			timeoutCount++;
			if (timeoutCount > 40) // 40*500ms = 20s
			{
			    timedOut = true;
			    handler.onTimeout();
			}
		    }
		}
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    synchronized (this) {
		stopped = this.stopped;
	    }
	}
    }
}
