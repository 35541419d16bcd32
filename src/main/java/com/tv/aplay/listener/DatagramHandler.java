/*
 * Callbacks for each received datagram and for a receive timeout.
 */
package com.tv.aplay.listener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public interface DatagramHandler {

	void onTimeout();

	void onPacket(DatagramSocket socket, DatagramPacket packet);

}
