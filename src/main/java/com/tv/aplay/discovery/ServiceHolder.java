package com.tv.aplay.discovery;

/*
 * Wrapper class around a service advertised via mDNS
 */
public class ServiceHolder {
	/**
	 * May be null when the event's JmDNS ServiceInfo was null.
	 */
	private com.tv.aplay.discovery.ServiceInfo serviceInfo;

	public com.tv.aplay.discovery.ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(com.tv.aplay.discovery.ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

}
