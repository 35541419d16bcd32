/*
 * Converts between this package's ServiceInfo and JmDNS ServiceInfo objects, and builds the two
 * fixed service descriptions this program advertises. The instance name it carries is the JmDNS
 * qualified name, which MdnsDiscovery uses as the key for its registrations.
 */
package com.tv.aplay.discovery.mdns;

import com.tv.aplay.discovery.ServiceInfo;

import java.net.InetAddress;
import java.util.Enumeration;

/*
 * Wrapper class around a JmDNS ServiceInfo, used to register and describe
 * services advertised via mDNS
 */
public class MdnsServiceInfo extends ServiceInfo {

	/**
	 * Null until toJmdnsInfo or fromJmdnsInfo fills it.
	 */
	private String instanceName = null;

	/**
	 * Mutates the input: its instanceName becomes the qualified name of the newly created
	 * javax.jmdns.ServiceInfo.
	 */
	public static javax.jmdns.ServiceInfo toJmdnsInfo(
			ServiceInfo serviceInfo) {
		if (serviceInfo == null)
			return null;
		MdnsServiceInfo sinfo = (MdnsServiceInfo) serviceInfo;
		// Weight and priority are both 0, and the properties map is handed over as the TXT record.
		javax.jmdns.ServiceInfo jinfo = javax.jmdns.ServiceInfo.create(
				sinfo.type, sinfo.name, sinfo.port, 0, 0, sinfo.properties);
		sinfo.instanceName = jinfo.getQualifiedName();

		return jinfo;
	}

	public static ServiceInfo fromJmdnsInfo(javax.jmdns.ServiceInfo jmdnsServiceInfo) {
		// A null input gives a null output, so event handlers can pass a missing event info
		// straight through.
		if (jmdnsServiceInfo == null)
			return null;

		MdnsServiceInfo sinfo = new MdnsServiceInfo();
		sinfo.name = jmdnsServiceInfo.getName();
		sinfo.type = jmdnsServiceInfo.getType();
		sinfo.port = jmdnsServiceInfo.getPort();
		sinfo.instanceName = jmdnsServiceInfo.getQualifiedName();

		// Only the first address is kept; with no addresses, host stays null.
		InetAddress[] hosts = jmdnsServiceInfo.getInetAddresses();
		if (hosts.length > 0)
			sinfo.host = hosts[0].getHostAddress();

		Enumeration names = jmdnsServiceInfo.getPropertyNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();

			// Values are read back as strings, whatever form they had in the record.
			sinfo.properties.put(name, jmdnsServiceInfo.getPropertyString(name));
		}

		return sinfo;
	}

	/**
	 * Each call returns a new, unregistered description with fixed values; the caller passes it to
	 * registerService to advertise it.
	 */
	public static ServiceInfo createAirplayInfo() {
		MdnsServiceInfo si = new MdnsServiceInfo();
		si.type = "_airplay._tcp.local";
		si.name = "TV";
		si.port = 7000;
		si.properties.put("deviceid", "58:55:CA:1A:E1:88");
		si.properties.put("features", "0x100029FF");
		si.properties.put("model", "AppleTV2,1");
		si.properties.put("flags", "0x4");
		si.properties.put("vv", "1");
		si.properties.put("srcvers", "115.2");
		return si;
	}

	/**
	 * Follows the same pattern as createAirplayInfo, with its own type, port and TXT entries.
	 */
	public static ServiceInfo createRaopInfo() {
		MdnsServiceInfo si = new MdnsServiceInfo();

		si.type = "_raop._tcp.local";
		si.name = "TV";
		si.port = 49152;

		si.properties.put("tp", "UDP");
		si.properties.put("sm", "false");
		si.properties.put("sv", "false");
		si.properties.put("ek", "1");
		si.properties.put("et", "0,1");
		si.properties.put("cn", "0,1");
		si.properties.put("ch", "2");
		si.properties.put("ss", "16");
		si.properties.put("sr", "44100");
		si.properties.put("pw", "false");
		si.properties.put("vn", "3");
		si.properties.put("txtvers", "1");
		si.properties.put("md", "0,1,2");
		si.properties.put("vs", "115.2");
		si.properties.put("da", "true");
		si.properties.put("am", "AppleTV2,1");

		return si;
	}

	public String getInstanceName() {
		return instanceName;
	}

}
