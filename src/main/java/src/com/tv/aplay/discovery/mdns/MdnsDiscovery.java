package com.tv.aplay.discovery.mdns;

import mdns.core.DnsServiceEvent;
import mdns.core.DnsServiceInfo;
import mdns.core.DnsServiceListener;
import mdns.core.MulticastDns;

import android.util.Log;

import com.common.utils.Logger;
import com.tv.aplay.discovery.ServiceDiscovery;
import com.tv.aplay.discovery.ServiceHolder;
import com.tv.aplay.discovery.ServiceInfo;
import com.tv.aplay.discovery.ServiceListener;

import java.io.IOException;
import java.util.HashMap;

public class MdnsDiscovery extends ServiceDiscovery implements DnsServiceListener {

	/**
	 * Maps qualified instance names to the DnsServiceInfo objects registered through this
	 * instance.
	 */
	public final HashMap registeredServices = new HashMap();

	/**
	 * Only one listener is kept; adding another replaces it for every type.
	 */
	ServiceListener listener = null;

	/**
	 * Touches the singleton so it is created before first use.
	 */
	public MdnsDiscovery() {
		MulticastDns.getInstance();
	}

	@Override
	public ServiceInfo lookupService(String regType, String name) {
		DnsServiceInfo jinfo = MulticastDns.getInstance().getServiceInfo(
				regType, name, 100);
		if (jinfo == null)
			return null;

		ServiceInfo sinfo = MdnsServiceInfo.fromJmdnsInfo(jinfo);
		return sinfo;

	}

	@Override
	public void unregisterAll() {
		MulticastDns.getInstance().unregisterAllServices();
		registeredServices.clear();
	}

	@Override
	public void serviceAdded(DnsServiceEvent event) {
		Logger.debug("MDNSService", "serviceAdded");
		if (listener != null) {
			ServiceHolder holder = new ServiceHolder();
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

		// Only MdnsServiceInfo is accepted; other ServiceInfo subclasses throw ClassCastException.
		MdnsServiceInfo sinfo = (MdnsServiceInfo) serviceInfo;

		if (sinfo.getInstanceName() != null) {
			Log.d("MDNSService", "registerService 4");
			// Already registered
			if (registeredServices.get(sinfo.getInstanceName()) != null) {
				Log.d("MDNSService", "registerService 5");
				return;
			}
		}

		Log.d("MDNSService", "registerService 6");
		// Fills in sinfo's instanceName as a side effect, so the key used below is always set,
		// even on a first registration.
		DnsServiceInfo jmdnsInfo = MdnsServiceInfo.toJmdnsInfo(sinfo);
		Log.d("MDNSService", "registerService 7");

		if (registeredServices.get(sinfo.getInstanceName()) == null) {
			Log.d("MDNSService", "registerService 9");
			MulticastDns.getInstance().registerService(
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
		MulticastDns.getInstance().addServiceListener(type, this);
	}

	@Override
	public void serviceRemoved(DnsServiceEvent event) {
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
		DnsServiceInfo service = (DnsServiceInfo) registeredServices
				.remove(sinfo.getInstanceName());

		if (service != null) {
			if (service != null) {
				MulticastDns.getInstance().unregisterService(service);
			}
		}
	}

	@Override
	public void removeServiceListener(String type, ServiceListener listener) {
		Logger.debug("MDNSService", "removeServiceListener");
		// Only removes the mDNS listener when the same listener object is passed; this.listener is
		// not cleared.
		if (this.listener == listener) {
			MulticastDns.getInstance().removeServiceListener(type, this);
		}

	}

	@Override
	public void serviceResolved(DnsServiceEvent event) {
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
			DnsServiceInfo service = (DnsServiceInfo) registeredServices
					.get(sinfo.getInstanceName());

			// Services not registered through this instance are not removed and return false.
			if (service == null)
				return false;

			if (service != null) {
				MulticastDns.getInstance().removeService(service);
				registeredServices.remove(sinfo.getInstanceName());
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		MulticastDns.getInstance().close();

	}

}
