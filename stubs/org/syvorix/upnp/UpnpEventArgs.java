/*
 * Stand-in for the UPnP library's query arguments (see UpnpDevice): the state variable asked for.
 */
package org.syvorix.upnp;

public class UpnpEventArgs {
	private final UpnpStateVariable variable;

	public UpnpEventArgs(UpnpStateVariable variable) {
		this.variable = variable;
	}

	public UpnpStateVariable getStateVariable() {
		return variable;
	}
}
