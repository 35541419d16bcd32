package com.tv.aplay.discovery;

import java.util.HashMap;

/* 
 * class defines information necessary for advertising services using mDNS
 */
public class ServiceInfo {
	protected String type = null;
	protected String name = null;
	protected int port = 0;

	/**
	 * Raw map of TXT record keys to values; it is passed unchanged when building a JmDNS ServiceInfo.
	 */
	protected final HashMap properties = new HashMap();

	protected String host = null;

	public HashMap getProperties() {
		return properties;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getPort() {
		return port;
	}

}
