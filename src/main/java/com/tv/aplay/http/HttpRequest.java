/*
 * Contract for an HTTP request filled in by parsing: reset for reuse, with the body appended in
 * chunks.
 */
package com.tv.aplay.http;

import java.util.Map;

public interface HttpRequest {
    
    void reset();

    void appendBody(byte[] buf, int length);

    String getMethod();

    String getVersion();

    String getUri();

    Map getHeaders();

    int getContentLength();

    byte[] getBody();
}
