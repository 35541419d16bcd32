/*
 * Runs the server's accept loop until its thread is interrupted, giving each accepted channel its
 * own thread running a ConnectionRunnable. Each thread joins server.connections under
 * connectionsLock before it starts, so its own removal at the end cannot come before its addition.
 * A null channel or an IOException from acceptConnection just retries.
 */
package com.tv.aplay.http;

import java.io.IOException;
import java.nio.channels.SocketChannel;

class AcceptLoop implements Runnable {

    final AbsSocketServer server;

    AcceptLoop(AbsSocketServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            SocketChannel socketChannel;
            try {
                socketChannel = server.acceptConnection();
                if (socketChannel == null) continue;
            } catch (IOException iex) {
                continue;
            }

            Thread conThread = new Thread(new ConnectionRunnable(this, socketChannel));
            try {
                server.connectionsLock.lockInterruptibly();
                server.connections.add(conThread);
                server.connectionsLock.unlock();
                conThread.start();
            } catch (InterruptedException iex) {
                // The accepted connection has no thread to close it.
                try {
                    socketChannel.close();
                } catch (IOException e) {
                }
                break;
            }
        }
    }
}
