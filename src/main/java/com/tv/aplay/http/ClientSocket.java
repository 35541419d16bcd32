/*
 * Base for a listening socket service: start runs the subclass's beforeStart, then opens,
 * configures and binds a non-blocking server channel, then registers it for accepts on a new
 * selector. Each finished step ORs its bit into state. A failure closes everything and throws a
 * ServerException carrying the bit of the step that failed. close can be repeated, since each
 * closer nulls the field it closed.
 */
package com.tv.aplay.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

/**
 * This provides error codes and shutdown mechanism for socket services.
 */
public abstract class ClientSocket {

    // no flags yet, or you have an unknown problem
    public static final long FLAG_NONE = SocketUtil.flag(0);

    // the address/port combination passed is problematic
    public static final long ERROR_ADDRESS = SocketUtil.flag(1);

    // the server socket channel opened fine
    public static final long FLAG_SOCKET_OPEN = SocketUtil.flag(2);

    // the server socket has been set to reuse address
    public static final long FLAG_REUSE_ADDRESS = SocketUtil.flag(3);

    // the server socket successfully bound to the inetSocketAddress
    public static final long FLAG_BOUND = SocketUtil.flag(4);

    // the server socket is finally configured as non blocking
    public static final long FLAG_NON_BLOCKING = SocketUtil.flag(5);

    // the selector could not be opened
    public static final long ERROR_SELECTOR = SocketUtil.flag(6);

    /**
     * When the mdns.address property is absent the channel binds the wildcard address on port;
     * otherwise it binds the named host.
     */
    protected String host = System.getProperty("mdns.address", "");
    /**
     * Unless a subclass sets them, port 0 lets the system choose a port, and a backlog of 0 means
     * the platform default.
     */
    protected int port;
    protected int backlog;

    protected ServerSocketChannel serverChannel;
    protected Selector selector;

    protected long state = 0;

    /**
     * Closes the selector before the channel; each step ignores its IOException.
     */
    public void close() {
        closeSelector();
        closeServerSocket();
    }

    protected void addState(long flag) {
        state |= flag;
    }

    protected abstract void beforeStart();

    protected abstract AbsSocketHandler createHandler();

    public void start() throws ServerException {
        beforeStart();
        openServerSocket();
        openSelector();
    }

    protected void openServerSocket() throws ServerException {
        InetSocketAddress isa;
        try {
            isa = (host.compareTo("") == 0) ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
        } catch (Exception ex) {
            throw new ServerException(ERROR_ADDRESS);
        }

        // flag always names the step being attempted: if bind fails, state has gained 4 and 8 (12)
        // while the exception carries FLAG_BOUND, 16.
        long flag = FLAG_SOCKET_OPEN;
        try {
            serverChannel = ServerSocketChannel.open();
            addState(flag);

            flag = FLAG_REUSE_ADDRESS;
            serverChannel.socket().setReuseAddress(true);
            addState(flag);

            flag = FLAG_BOUND;
            serverChannel.socket().bind(isa, backlog);
            addState(flag);

            flag = FLAG_NON_BLOCKING;
            serverChannel.configureBlocking(false);
            addState(flag);
        } catch (Exception ex) {
            close();
            throw new ServerException(flag);
        }
    }

    protected void closeServerSocket() {
        try {
            if (serverChannel != null) {
                serverChannel.close();
                serverChannel = null;
            }
        } catch (IOException ignore) {
        }
    }

    protected void openSelector() throws ServerException {
        try {
            selector = Selector.open();
            // Registering requires a non-null, non-blocking channel, so this must follow
            // openServerSocket.
            serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        } catch (IOException ie) {
            close();
            throw new ServerException(ERROR_SELECTOR);
        }
    }

    protected void closeSelector() {
        try {
            if (selector != null) {
                selector.close();
                selector = null;
            }
        } catch (IOException ignore) {
        }
    }
}
