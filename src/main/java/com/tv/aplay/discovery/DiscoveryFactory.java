package com.tv.aplay.discovery;

import com.tv.aplay.discovery.mdns.MdnsDiscovery;

import java.io.IOException;

/**
 * Creates vendor specific version of a class to handle discovery and registration of services on mDNS
 */
public class DiscoveryFactory {

	public static ServiceDiscovery createDiscovery(String lib)
			throws IOException {
		// Throws an IOException with no message for an unknown or null identifier.
		if ((lib != null) && lib.equals("mDNS"))
			return new MdnsDiscovery();
		else
			throw new IOException();
	}

}
