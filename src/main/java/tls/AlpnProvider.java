/*
 * Contract for ALPN on TLS sockets: reports availability and whether a socket is supported, sets
 * the protocols to offer, and reads the negotiated one.
 */
package tls;

import java.util.List;

import javax.net.ssl.SSLSocket;

public interface AlpnProvider {
	public boolean supportsSocket(SSLSocket socket);

	public String getSelectedProtocol(SSLSocket socket);

	public boolean isAvailable();

	public void setProtocols(
		SSLSocket socket, String name, List protocolList);
}
