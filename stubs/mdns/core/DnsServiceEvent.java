/*
 * Stand-in for the mDNS library's service event: wraps a JmDNS ServiceEvent (see MulticastDns).
 */
package mdns.core;

public class DnsServiceEvent {
	private final javax.jmdns.ServiceEvent event;

	DnsServiceEvent(javax.jmdns.ServiceEvent event) {
		this.event = event;
	}

	public DnsServiceInfo getInfo() {
		return new DnsServiceInfo(event.getInfo());
	}
}
