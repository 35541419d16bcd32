/*
 * Stand-in for the UPnP library's action callback (see org.syvorix.upnp.UpnpDevice): true answers
 * the action's out arguments, false a SOAP fault.
 */
package org.syvorix.upnp.control;

import org.syvorix.upnp.UpnpAction;

public interface ActionHandler {
	boolean handleAction(UpnpAction action);
}
