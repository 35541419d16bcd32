/*
 * Stand-in for the UPnP library's action argument (see UpnpDevice): reads the request's value and
 * writes the answer's.
 */
package org.syvorix.upnp;

import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.LocalService;

public class UpnpArgument {
	private final UpnpAction action;
	private final ActionArgument<LocalService> argument;

	UpnpArgument(UpnpAction action, ActionArgument<LocalService> argument) {
		this.action = action;
		this.argument = argument;
	}

	public String getValue() {
		ActionInvocation<LocalService> invocation = action.invocation;
		ActionArgumentValue<LocalService> value = argument.getDirection() == ActionArgument.Direction.IN
				? invocation.getInput(argument) : invocation.getOutput(argument);
		return value == null || value.getValue() == null ? "" : value.toString();
	}

	public void setValue(String value) {
		Object typed = value == null || value.length() == 0 ? null : argument.getDatatype().valueOf(value);
		action.invocation.setOutput(new ActionArgumentValue<LocalService>(argument, typed));
	}

	public void setValue(int value) {
		setValue(String.valueOf(value));
	}

	public UpnpStateVariable getRelatedStateVariable() {
		return action.service.getStateVariable(argument.getRelatedStateVariableName());
	}
}
