/*
 * Implements service discovery over mDNS with the JmDNS library. Every instance shares one static
 * JmDNS, while each instance keeps its own map of the services it registered. Registration
 * converts an MdnsServiceInfo to a JmDNS ServiceInfo, registers it and stores it under its
 * qualified name. Browsing subscribes this object to JmDNS for a type and turns each added,
 * removed or resolved event into a ServiceHolder for the single stored listener. close() drops the
 * shared JmDNS for all instances.
 */
package com.tv.aplay.discovery.mdns;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;

import android.util.Log;

import com.common.utils.Logger;
import com.tv.aplay.discovery.ServiceDiscovery;
import com.tv.aplay.discovery.ServiceHolder;
import com.tv.aplay.discovery.ServiceInfo;
import com.tv.aplay.discovery.ServiceListener;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;

public class MdnsDiscovery extends ServiceDiscovery implements javax.jmdns.ServiceListener {
	/**
	 * Static and shared by all instances; only getJmdns and close assign it, and both do so under
	 * the class lock.
	 */
	private static JmDNS jmdns;

	/**
	 * Maps qualified instance names to the JmDNS ServiceInfo objects registered through this
	 * instance.
	 */
	public final HashMap registeredServices = new HashMap();

	/**
	 * Only one listener is kept, so a second addServiceListener call replaces it for events of
	 * every subscribed type.
	 */
	ServiceListener listener = null;

	public MdnsDiscovery() {
		// Starts the shared JmDNS now, so a failure surfaces as IllegalStateException from the
		// constructor rather than at first use.
		getJmdns();
	}

	/**
	 * The shared JmDNS, bound to the address in the system property "mdns.address" when set (the
	 * start and the tests set 127.0.0.1), else to the device's; made anew after close().
	 */
	private static synchronized JmDNS getJmdns() {
		if (jmdns == null) {
			try {
				String address = System.getProperty("mdns.address");
				jmdns = address == null ? JmDNS.create() : JmDNS.create(InetAddress.getByName(address));
			} catch (IOException e) {
				throw new IllegalStateException("mDNS could not start", e);
			}
		}
		return jmdns;
	}

	@Override
	public ServiceInfo lookupService(String regType, String name) {
		// JmDNS waits up to 100 ms for the service to resolve; a null result means it was not
		// found within that time.
		javax.jmdns.ServiceInfo jinfo = getJmdns().getServiceInfo(
				regType, name, 100);
		if (jinfo == null)
			return null;

		ServiceInfo sinfo = MdnsServiceInfo.fromJmdnsInfo(jinfo);
		return sinfo;

	}

	@Override
	public void unregisterAll() {
		getJmdns().unregisterAllServices();
		// The local map is cleared too, so later registerService calls for the same names are not
		// skipped as duplicates.
		registeredServices.clear();
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		Logger.debug("MDNSService", "serviceAdded");
		if (listener != null) {
			ServiceHolder holder = new ServiceHolder();
			// The holder carries a new MdnsServiceInfo copy of the event's info, or null when the
			// event had none.
			holder.setServiceInfo(MdnsServiceInfo.fromJmdnsInfo(event.getInfo()));
			listener.onServiceAdded(holder);
		}

	}

	@Override
	public void registerService(ServiceInfo serviceInfo) throws IOException {
		Log.d("MDNSService", "registerService 1");
		if (serviceInfo == null) {
			return;
		}
		Log.d("MDNSService", "registerService2");

		// Only MdnsServiceInfo is accepted; any other ServiceInfo subclass fails here with
		// ClassCastException.
		MdnsServiceInfo sinfo = (MdnsServiceInfo) serviceInfo;

		// A new info has no instance name until toJmdnsInfo below sets it, so this early check
		// only catches infos that were already converted.
		if (sinfo.getInstanceName() != null) {
			Log.d("MDNSService", "registerService 4");
			// Already registered
			if (registeredServices.get(sinfo.getInstanceName()) != null) {
				Log.d("MDNSService", "registerService 5");
				return;
			}
		}

		Log.d("MDNSService", "registerService 6");
		javax.jmdns.ServiceInfo jmdnsInfo = MdnsServiceInfo.toJmdnsInfo(sinfo);
		Log.d("MDNSService", "registerService 7");

		// By now the instance name is the qualified name just computed, so a second info with the
		// same type and name is skipped as well.
		if (registeredServices.get(sinfo.getInstanceName()) == null) {
			Log.d("MDNSService", "registerService 9");
			getJmdns().registerService(
					jmdnsInfo);
			// Recorded once the network registration went through, so a failed one can be retried.
			registeredServices.put(sinfo.getInstanceName(), jmdnsInfo);
			Log.d("MDNSService", "registerService 10");
			Log.d("MDNSService", "registerService 11");
			// Store the resulting service name back to the user.
			serviceInfo.setName(jmdnsInfo.getName());
			Log.d("MDNSService", "registerService 12");
		}

	}

	@Override
	public void addServiceListener(String type, ServiceListener listener) {
		Logger.debug("MDNSService", "addServiceListener");
		this.listener = listener;
		// JmDNS then calls serviceAdded, serviceRemoved and serviceResolved on this object for
		// that type.
		getJmdns().addServiceListener(type, this);
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		Logger.debug("MDNSService", "serviceRemoved");
		if (listener != null) {
			ServiceHolder holder = new ServiceHolder();
			holder.setServiceInfo(MdnsServiceInfo.fromJmdnsInfo(event.getInfo()));
			listener.onServiceRemoved(holder);
		}

	}

	@Override
	public void unregisterService(ServiceInfo serviceInfo) {
		if (serviceInfo == null) {
			return;
		}

		MdnsServiceInfo sinfo = (MdnsServiceInfo) serviceInfo;
		// The entry leaves registeredServices, so the service can be registered again.
		javax.jmdns.ServiceInfo service = (javax.jmdns.ServiceInfo) registeredServices
				.remove(sinfo.getInstanceName());

		if (service != null) {
			if (service != null) {
				getJmdns().unregisterService(service);
			}
		}
	}

	@Override
	public void removeServiceListener(String type, ServiceListener listener) {
		Logger.debug("MDNSService", "removeServiceListener");
		// This object is unsubscribed from the type only when the given listener is the stored
		// one; the listener field itself stays set.
		if (this.listener == listener) {
			getJmdns().removeServiceListener(type, this);
		}

	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		if (listener != null) {
			ServiceHolder holder = new ServiceHolder();
			holder.setServiceInfo(MdnsServiceInfo.fromJmdnsInfo(event.getInfo()));
			listener.onServiceResolved(holder);
		}
	}

	@Override
	public boolean removeService(ServiceInfo entry) {
		if (entry != null) {
			MdnsServiceInfo sinfo = (MdnsServiceInfo) entry;
			// Works like unregisterService but reports whether an entry existed: false for a null
			// or unknown info, true after withdrawing and removing it.
			javax.jmdns.ServiceInfo service = (javax.jmdns.ServiceInfo) registeredServices
					.get(sinfo.getInstanceName());

			if (service == null)
				return false;

			if (service != null) {
				getJmdns().unregisterService(service);
				registeredServices.remove(sinfo.getInstanceName());
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		JmDNS closing;
		// The static field is cleared under the class lock so the next getJmdns makes a new JmDNS,
		// and the close runs after the lock is released; this affects every MdnsDiscovery, since
		// they all share it.
		synchronized (MdnsDiscovery.class) {
			closing = getJmdns();
			jmdns = null;
		}
		closing.close();

	}

}
