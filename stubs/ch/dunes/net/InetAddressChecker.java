package ch.dunes.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the host's class of this name: opens and closes a TCP connection to the address and
 * port, and throws an IOException naming them when it can't.
 */
public class InetAddressChecker {

	private static final int TIMEOUT_MILLIS = 5000;

	public static void isReachable(InetAddress address, int port) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address, port), TIMEOUT_MILLIS);
		} catch (IOException e) {
			throw new IOException("Cannot reach " + address.getHostAddress() + ":" + port + " : " + e.getMessage(), e);
		}
	}
}
