/*
 * Stand-in for the UPnP library's action (see UpnpDevice): one SOAP call to a service.
 */
package org.syvorix.upnp;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.LocalService;

public class UpnpAction {
	final UpnpService service;
	final ActionInvocation<LocalService> invocation;

	UpnpAction(UpnpService service, ActionInvocation<LocalService> invocation) {
		this.service = service;
		this.invocation = invocation;
	}

	public UpnpService getService() {
		return service;
	}

	public String getName() {
		return invocation.getAction().getName();
	}

	/** The named argument, in or out; null if the action has none of that name. */
	public UpnpArgument getArgument(String name) {
		ActionArgument<LocalService> argument = invocation.getAction().getInputArgument(name);
		if (argument == null)
			argument = invocation.getAction().getOutputArgument(name);
		return argument == null ? null : new UpnpArgument(this, argument);
	}

	/** The value sent for an in argument; "" when it is missing or empty. */
	public String getArgumentValue(String name) {
		UpnpArgument argument = getArgument(name);
		return argument == null ? "" : argument.getValue();
	}

	/** The value as a number: a UPnP boolean counts 1 or 0, anything else unreadable 0. */
	public int getArgumentIntegerValue(String name) {
		String value = getArgumentValue(name).trim();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"))
			return 1;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
