/*
 * Stand-in for the mDNS library's listener (see MulticastDns).
 */
package mdns.core;

public interface DnsServiceListener {
	void serviceAdded(DnsServiceEvent event);

	void serviceRemoved(DnsServiceEvent event);

	void serviceResolved(DnsServiceEvent event);
}
