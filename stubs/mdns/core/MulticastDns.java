/*
 * Stand-in for the mDNS library that the discovery code was written against: an adapter that
 * hands every call on to JmDNS (org.jmdns:jmdns). The address it binds to is the system property
 * "mdns.address" when set (the start and the tests set 127.0.0.1), else the device's address.
 */
package mdns.core;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class MulticastDns {
	private static MulticastDns instance;

	private final JmDNS jmdns;
	private final Map<DnsServiceListener, ServiceListener> listeners = new HashMap<DnsServiceListener, ServiceListener>();

	private MulticastDns(JmDNS jmdns) {
		this.jmdns = jmdns;
	}

	/** The shared instance, made anew after close(). */
	public static synchronized MulticastDns getInstance() {
		if (instance == null) {
			try {
				String address = System.getProperty("mdns.address");
				instance = new MulticastDns(address == null ? JmDNS.create() : JmDNS.create(InetAddress.getByName(address)));
			} catch (IOException e) {
				throw new IllegalStateException("mDNS could not start", e);
			}
		}
		return instance;
	}

	public DnsServiceInfo getServiceInfo(String type, String name, long timeout) {
		javax.jmdns.ServiceInfo info = jmdns.getServiceInfo(type, name, timeout);
		return info == null ? null : new DnsServiceInfo(info);
	}

	public void registerService(DnsServiceInfo info) throws IOException {
		jmdns.registerService(info.info);
	}

	public void unregisterService(DnsServiceInfo info) {
		jmdns.unregisterService(info.info);
	}

	public void removeService(DnsServiceInfo info) {
		jmdns.unregisterService(info.info);
	}

	public void unregisterAllServices() {
		jmdns.unregisterAllServices();
	}

	public synchronized void addServiceListener(String type, final DnsServiceListener listener) {
		ServiceListener adapter = listeners.get(listener);
		if (adapter == null) {
			adapter = new ServiceListener() {
				public void serviceAdded(ServiceEvent event) {
					listener.serviceAdded(new DnsServiceEvent(event));
				}

				public void serviceRemoved(ServiceEvent event) {
					listener.serviceRemoved(new DnsServiceEvent(event));
				}

				public void serviceResolved(ServiceEvent event) {
					listener.serviceResolved(new DnsServiceEvent(event));
				}
			};
			listeners.put(listener, adapter);
		}
		jmdns.addServiceListener(type, adapter);
	}

	public synchronized void removeServiceListener(String type, DnsServiceListener listener) {
		ServiceListener adapter = listeners.get(listener);
		if (adapter != null)
			jmdns.removeServiceListener(type, adapter);
	}

	public void close() throws IOException {
		synchronized (MulticastDns.class) {
			if (instance == this)
				instance = null;
		}
		jmdns.close();
	}
}
