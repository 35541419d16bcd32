/*
 * Stand-in for the UPnP library's state-variable query callback (see org.syvorix.upnp.UpnpDevice).
 */
package org.syvorix.upnp.control;

import org.syvorix.upnp.UpnpEventArgs;

public interface EventHandler {
	boolean handleEvent(UpnpEventArgs args);
}
