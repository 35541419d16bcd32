/*
 * Serves one accepted channel on the thread AcceptLoop started. A fresh handler from the server
 * runs only if attach succeeds and is closed either way. The thread then removes itself from
 * connections under connectionsLock.
 */
package com.tv.aplay.http;

import java.nio.channels.SocketChannel;

class ConnectionRunnable implements Runnable {

    final AcceptLoop loop;

    public ConnectionRunnable(AcceptLoop loop, SocketChannel socketChannel) {
        this.loop = loop;
        this.socketChannel = socketChannel;
    }

    private SocketChannel socketChannel;

    @Override
    public void run() {
        AbsSocketHandler handler = loop.server.createHandler();
        if (handler.attach(socketChannel))
            handler.run();
        handler.close();

        try {
            loop.server.connectionsLock.lock();
            loop.server.connections.remove(Thread.currentThread());
        } finally {
            loop.server.connectionsLock.unlock();
        }
    }

}
