package com.tv.aplay.http;

/**
 * Parses HTTP messages from bytes as they arrive. parse() returns 0 for a whole message, 2 for a
 * broken one and 1 while it needs more bytes; after a whole message, the next parse() goes on with
 * the bytes that were left over.
 */
public interface HttpParser extends HttpRequest {

    /**
     * Returns 1 until a message is complete; the bytes after it stay for the next call.
     */
    int parse();

    String getErrorResponse();
}
