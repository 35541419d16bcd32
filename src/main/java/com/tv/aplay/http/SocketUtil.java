package com.tv.aplay.http;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SocketUtil {

    public static long flag(int value) {
        // Shifts an int, so only values 0 to 30 give a positive single bit; flag(4) is 16.
        return 1 << value;
    }

    public static boolean writeAll(SocketChannel channel, String content, long timeout) {
        // Uses the platform default charset.
        ByteBuffer buffer = ByteBuffer.wrap(content.getBytes());
        return writeBuffer(channel, buffer, timeout);
    }

    /**
     * Helper method to write all remaining bytes in a NIO socket.
     */
    public static boolean writeBuffer(SocketChannel channel, ByteBuffer buffer, long timeout) {
        Selector writeSelector = null;
        try {
            writeSelector = Selector.open();
            // Registering needs the channel in non-blocking mode, or it throws.
            channel.register(writeSelector, SelectionKey.OP_WRITE);

            // t counts one-second selects without progress, so timeout is in seconds; -1 waits
            // until interrupted.
            long t = 0;
            while (!Thread.currentThread().isInterrupted() && buffer.hasRemaining()) {
                int n = writeSelector.select(1000);
                if (n > 0) {
                    channel.write(buffer);
                } else if (timeout == -1) {
                    // timeout was specifically disabled
                } else {
                    // With timeout 5, five idle seconds in a row give up, though earlier waits
                    // still count after a write.
                    if (++t >= timeout) break; // bail on it if it's stuck too long
                }
            }

            // True only when every byte went out; an interrupt mid-write gives false.
            return !buffer.hasRemaining();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (writeSelector != null) {
                try {
                    writeSelector.close();
                } catch (IOException ignored) {
                }
            }
        }

        return false;
    }

    /**
     * Waits for data and reads once; returns -2 on timeout and -3 when interrupted or on error.
     */
    public static int readBuffer(SocketChannel channel, ByteBuffer buffer, long timeout) {
        Selector readSelector = null;
        try {
            readSelector = Selector.open();
            channel.register(readSelector, SelectionKey.OP_READ);

            long t = 0;
            while (!Thread.currentThread().isInterrupted()) {
                // Returns the result of a single read, which may be fewer bytes than fit, or -1 at
                // end of stream.
                int n = readSelector.select(1000);
                if (n > 0) {
                    return channel.read(buffer);
                } else if (timeout == -1) {
                    // timeout was specifically disabled, so keep waiting
                } else {
                    // bail on it if it's stuck too long
                    if (++t >= timeout) return -2;
                }
            }
            return -3;
        } catch (IOException ie) {
        } finally {
            if (readSelector != null) {
                try {
                    readSelector.close();
                } catch (IOException ignored) {
                }
            }
        }

        return -3;
    }
}
