package com.tv.aplay.discovery;

/**
 * Listener class for listening for AddService and RemovedService events.
 */
public interface ServiceListener {
    /**
     * Called with a holder built from the event's service information.
     */
    public void onServiceAdded(ServiceHolder holder);

    public void onServiceRemoved(ServiceHolder holder);
    
    public void onServiceResolved(ServiceHolder holder);
}
