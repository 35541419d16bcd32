/*
 * Stand-in for the mDNS library's service record: wraps a JmDNS ServiceInfo (see MulticastDns).
 */
package mdns.core;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Map;

public class DnsServiceInfo {
	final javax.jmdns.ServiceInfo info;

	DnsServiceInfo(javax.jmdns.ServiceInfo info) {
		this.info = info;
	}

	public static DnsServiceInfo create(String type, String name, int port, int weight, int priority, Map properties) {
		return new DnsServiceInfo(javax.jmdns.ServiceInfo.create(type, name, port, weight, priority, properties));
	}

	public String getQualifiedName() {
		return info.getQualifiedName();
	}

	public String getName() {
		return info.getName();
	}

	public String getType() {
		return info.getType();
	}

	public int getPort() {
		return info.getPort();
	}

	public InetAddress[] getInetAddresses() {
		return info.getInetAddresses();
	}

	public Enumeration<String> getPropertyNames() {
		return info.getPropertyNames();
	}

	public String getPropertyString(String name) {
		return info.getPropertyString(name);
	}
}
