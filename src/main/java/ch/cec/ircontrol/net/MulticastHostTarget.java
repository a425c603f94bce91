/*
 * Lets a gateway claim a service found over mDNS; returning true stops the offer to further
 * gateways.
 */
package ch.cec.ircontrol.net;

public interface MulticastHostTarget {
	public boolean accept(DnsService host);
}
