/*
 * Supplies a port number for a host; TunesServer passes it to a session's close().
 */
package com.tv.aplay.listener;

public interface ConnectionHandler {

	int lookupPort(String host);
}
