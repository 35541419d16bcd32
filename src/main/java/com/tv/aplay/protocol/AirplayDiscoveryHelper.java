/*
 * Tracks whether this device's own airplay and RAOP mDNS records are both visible on the network,
 * and reports changes to a ServiceStateListener. startDiscovery subscribes this object to both
 * service types on the shared ServiceDiscovery. onServiceAdded and onServiceRemoved then match
 * each event by record type and by the exact name given to the constructor. State 102 is sent only
 * when an add completes the pair, and 104 only when a removal leaves neither record found.
 * stopDiscovery unsubscribes both types and leaves the found flags as they are.
 */
package com.tv.aplay.protocol;

import com.common.utils.Logger;
import com.tv.aplay.discovery.ServiceDiscovery;
import com.tv.aplay.discovery.ServiceHolder;
import com.tv.aplay.discovery.ServiceListener;

@SuppressWarnings("unused")
public class AirplayDiscoveryHelper implements ServiceListener {
	private final String airplayType = "_airplay._tcp.local.";
	private final String raopType = "_raop._tcp.local.";

	ServiceDiscovery discovery;
	String airplayName;
	String raopName;
	
	/**
	 * A flag changes only on a matching add or remove, so a repeated add of a record already found
	 * is ignored and does not raise 102 again.
	 */
	private boolean airplayFound = false;;
	private boolean raopFound = false;
	
	ServiceStateListener listener;

	public AirplayDiscoveryHelper(ServiceDiscovery discovery, ServiceStateListener listener, String serviceName, String raopName) {
		this.discovery = discovery;
		this.listener = listener;
		this.airplayName = serviceName;
		this.raopName = raopName;
	}

	public void startDiscovery() {
		discovery.addServiceListener(airplayType, this);
		discovery.addServiceListener(raopType, this);
	}

	public void stopDiscovery() {
		discovery.removeServiceListener(airplayType, this);
		discovery.removeServiceListener(raopType, this);
	}

	@Override
	public void onServiceAdded(ServiceHolder serviceHolder) {
		// Stays false for any event that changes no flag, so an add for another device's record
		// does not raise 102 while both flags are already true.
		boolean serviceAdded = false;
		if (!airplayFound 
				&& serviceHolder.getServiceInfo().getType().equals(airplayType)
				&& serviceHolder.getServiceInfo().getName().equals(airplayName)) {
			Logger.debug("AirplayDiscoveryStateHelper","service added: " + airplayName + " " + serviceHolder.getServiceInfo().getType());
			serviceAdded = true;
			airplayFound = true;
		} else if (!raopFound 
				&& serviceHolder.getServiceInfo().getType().equals(raopType) 
				&& serviceHolder.getServiceInfo().getName().equals(raopName)) {
			Logger.debug("AirplayDiscoveryStateHelper","service added: " + raopName + " " + serviceHolder.getServiceInfo().getType());
			serviceAdded = true;
			raopFound = true;
		}
		
		if (airplayFound && raopFound && serviceAdded) {
			listener.onServiceState(102);
		}
	}

	@Override
	public void onServiceRemoved(ServiceHolder serviceHolder) {
		// Mirrors the add path: removing only the airplay record while RAOP is still found clears
		// one flag and sends nothing, because 104 needs both flags false.
		boolean serviceRemoved = false;
		if (airplayFound 
				&& serviceHolder.getServiceInfo().getType().equals(airplayType)
				&& serviceHolder.getServiceInfo().getName().equals(airplayName)) {
			Logger.debug("AirplayDiscoveryStateHelper","service removed: " + airplayName + " " + serviceHolder.getServiceInfo().getType());
			serviceRemoved = true;
			airplayFound = false;
		} else if (raopFound 
				&& serviceHolder.getServiceInfo().getType().equals(raopType) 
				&& serviceHolder.getServiceInfo().getName().equals(raopName)) {
			Logger.debug("AirplayDiscoveryStateHelper","service removed: " + raopName + " " + serviceHolder.getServiceInfo().getType());
			serviceRemoved = true;
			raopFound = false;
		}
		
		if (!airplayFound && !raopFound && serviceRemoved) {
			listener.onServiceState(104);
		}
	}

	/**
	 * Resolution events are ignored; only adds and removals change the flags.
	 */
	@Override
	public void onServiceResolved(ServiceHolder serviceHolder) {

	}
}
