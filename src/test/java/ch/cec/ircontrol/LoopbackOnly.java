package ch.cec.ircontrol;

import java.net.InetAddress;
import java.security.Permission;

/**
 * The tests' network guard, installed for each test JVM by surefire (-Djava.security.manager): the app may reach only
 * this machine's loopback addresses. A connect, send or multicast join to any other address (a broadcast, a multicast
 * group, a gateway's fixed address) fails with a SecurityException instead of leaving the machine. Everything else is
 * allowed.
 */
public class LoopbackOnly extends SecurityManager {

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
	}

	@Override
	public void checkConnect(String host, int port) {
		// port -1 is a name lookup, not a connection
		if (port != -1 && !isLoopback(host)) {
			throw refused("Tests reach only 127.0.0.1, not " + host + ":" + port);
		}
	}

	@Override
	public void checkConnect(String host, int port, Object context) {
		checkConnect(host, port);
	}

	@Override
	public void checkMulticast(InetAddress group) {
		// Every group is refused, whatever its address.
		throw refused("Tests send to no multicast group: " + group);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void checkMulticast(InetAddress group, byte ttl) {
		checkMulticast(group);
	}

	private static SecurityException refused(String message) {
		System.err.println("LoopbackOnly: " + message);
		return new SecurityException(message);
	}

	private static boolean isLoopback(String host) {
		return host.equals("localhost") || host.startsWith("127.") || host.equals("::1")
				|| host.equals("0:0:0:0:0:0:0:1") || host.equals("0.0.0.0");
	}
}
