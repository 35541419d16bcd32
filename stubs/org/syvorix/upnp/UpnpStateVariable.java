/*
 * Stand-in for the UPnP library's state variable (see UpnpDevice): a value that, when it is
 * evented, is sent to the service's GENA subscribers on every change.
 */
package org.syvorix.upnp;

public class UpnpStateVariable {
	final UpnpService service;
	final String name;
	private volatile String value;
	volatile boolean sendEvents;

	UpnpStateVariable(UpnpService service, String name, String value, boolean sendEvents) {
		this.service = service;
		this.name = name;
		this.value = value;
		this.sendEvents = sendEvents;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		if (sendEvents)
			service.fireEvents();
	}

	public void setSendEvents(boolean sendEvents) {
		this.sendEvents = sendEvents;
	}
}
