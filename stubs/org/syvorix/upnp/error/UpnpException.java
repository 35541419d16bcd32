/*
 * Stand-in for the UPnP library's error (see org.syvorix.upnp.UpnpDevice).
 */
package org.syvorix.upnp.error;

public class UpnpException extends Exception {
	public UpnpException(String message, Throwable cause) {
		super(message, cause);
	}
}
