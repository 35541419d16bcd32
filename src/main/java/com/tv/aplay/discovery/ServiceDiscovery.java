package com.tv.aplay.discovery;

import java.io.Closeable;
import java.io.IOException;

/**
 * Advertises network services i.e. multicast services that are available over the network.
 */
public abstract class ServiceDiscovery implements Closeable {

    /**
     * Creates a vendor specific implementation of a ServiceDiscovery.
     * 
     * @param serviceDiscovery
     *            vendor identifier
     * @return ServiceDiscovery a ServiceDiscovery object for this vendor
     * @throws IOException
     */
    public static ServiceDiscovery create(String serviceDiscovery) throws IOException {
	// Only the identifier "mDNS" is accepted; anything else, including null, throws IOException.
	return DiscoveryFactory.createDiscovery(serviceDiscovery);
    }

    /**
     * 
     * @param type 
     * 			service type
     * @param name
     *            service name
     * @return either ServiceInfo or null if no service was found with the specified name
     */
    public abstract ServiceInfo lookupService(String type, String name);

    public abstract void unregisterAll();

    /**
     * Add a listener to be notified of AddedService and RemovedService events.
     * 
     * @param listener
     */
    public abstract void addServiceListener(String type, ServiceListener listener);

    /**
     * Register a service w/ the ServiceDiscovery
     * 
     * @param serviceInfo
     *            service info
     * @throws IOException
     */
    public abstract void registerService(ServiceInfo serviceInfo) throws IOException;

    public abstract void removeServiceListener(String type, ServiceListener listener);

    public abstract void unregisterService(ServiceInfo serviceInfo);

    public abstract boolean removeService(ServiceInfo serviceInfo);
}
