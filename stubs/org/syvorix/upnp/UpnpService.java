/*
 * Stand-in for the UPnP library's service (see UpnpDevice): built from a service description
 * (SCPD) as a jupnp LocalService; actions go to the device's ActionHandler, and changes of its
 * evented state variables go to the GENA subscribers.
 */
package org.syvorix.upnp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import org.jupnp.model.Command;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableEventDetails;
import org.jupnp.model.meta.StateVariableTypeDetails;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.Datatype;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.ServiceType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpnpService implements ServiceManager<UpnpService>, ActionExecutor {
	private final UpnpDevice device;
	private final String serviceType;
	private final Map<String, UpnpStateVariable> variables = new LinkedHashMap<String, UpnpStateVariable>();
	private final Map<String, StateVariable<LocalService>> models = new HashMap<String, StateVariable<LocalService>>();
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	final LocalService<UpnpService> local;

	UpnpService(UpnpDevice device, String serviceType, String serviceId, Element scpd) throws ValidationException {
		this.device = device;
		this.serviceType = serviceType;
		Map<StateVariable, StateVariableAccessor> accessors = new HashMap<StateVariable, StateVariableAccessor>();
		NodeList list = scpd.getElementsByTagName("stateVariable");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			String name = UpnpDevice.text(e, "name");
			boolean evented = "yes".equals(e.getAttribute("sendEvents"));
			String defaultValue = UpnpDevice.text(e, "defaultValue");
			Datatype datatype = Datatype.Builtin.getByDescriptorName(UpnpDevice.text(e, "dataType")).getDatatype();
			final UpnpStateVariable variable = new UpnpStateVariable(this, name, defaultValue == null ? "" : defaultValue, evented);
			StateVariable<LocalService> model = new StateVariable<LocalService>(name,
					new StateVariableTypeDetails(datatype, defaultValue), new StateVariableEventDetails(evented));
			variables.put(name, variable);
			models.put(name, model);
			accessors.put(model, new StateVariableAccessor() {
				public Class<?> getReturnType() {
					return String.class;
				}

				public Object read(Object serviceImpl) {
					return variable.getValue();
				}
			});
		}
		Map<Action, ActionExecutor> actions = new HashMap<Action, ActionExecutor>();
		list = scpd.getElementsByTagName("action");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			NodeList args = e.getElementsByTagName("argument");
			ActionArgument[] arguments = new ActionArgument[args.getLength()];
			for (int j = 0; j < args.getLength(); j++) {
				Element a = (Element) args.item(j);
				arguments[j] = new ActionArgument(UpnpDevice.text(a, "name"), UpnpDevice.text(a, "relatedStateVariable"),
						"in".equals(UpnpDevice.text(a, "direction")) ? ActionArgument.Direction.IN : ActionArgument.Direction.OUT);
			}
			actions.put(new Action(UpnpDevice.text(e, "name"), arguments), this);
		}
		local = new LocalService<UpnpService>(ServiceType.valueOf(serviceType), ServiceId.valueOf(serviceId), actions,
				accessors, null, false);
		local.setManager(this);
	}

	public String getServiceType() {
		return serviceType;
	}

	public UpnpStateVariable getStateVariable(String name) {
		return variables.get(name);
	}

	@Override
	public void execute(ActionInvocation<LocalService> invocation) {
		boolean handled = false;
		try {
			handled = device.actionHandler != null && device.actionHandler.handleAction(new UpnpAction(this, invocation));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (!handled)
			invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, invocation.getAction().getName() + " failed"));
	}

	void fireEvents() {
		try {
			changes.firePropertyChange(ServiceManager.EVENTED_STATE_VARIABLES, null, getCurrentState());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public LocalService<UpnpService> getService() {
		return local;
	}

	@Override
	public UpnpService getImplementation() {
		return this;
	}

	@Override
	public void execute(Command<UpnpService> command) throws Exception {
		command.execute(this);
	}

	@Override
	public PropertyChangeSupport getPropertyChangeSupport() {
		return changes;
	}

	/** The values of the evented state variables, sent to a new subscriber and on each change. */
	@Override
	public Collection<StateVariableValue> getCurrentState() throws Exception {
		List<StateVariableValue> values = new ArrayList<StateVariableValue>();
		for (UpnpStateVariable variable : variables.values()) {
			if (variable.sendEvents) {
				StateVariable<LocalService> model = models.get(variable.name);
				values.add(new StateVariableValue(model, model.getTypeDetails().getDatatype().valueOf(variable.getValue())));
			}
		}
		return values;
	}
}
