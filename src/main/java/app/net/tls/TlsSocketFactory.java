/*
 * Wraps another SSLSocketFactory so that sockets it creates are limited to the protocols in
 * tlsProtocols. Each createSocket overload passes its arguments unchanged to the delegate, then
 * sends the result through applyProtocols. Cipher-suite queries go straight to the delegate, so
 * suites are not filtered.
 */
package app.net.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL Socket Factory with enabled TLS protocol versions
 * 启用TLS工厂Socket
 */
public final class TlsSocketFactory extends SSLSocketFactory{
	
	/**
	 * Delegate SSL socket factory to use
	 */
	final SSLSocketFactory			delegate;
	/**
	 * Enabled protocol versions
	 */
	private static final String	tlsProtocols[]	=	{ "TLSv1.2" };
	
	/**
	 * Constructor for TlsSocketFactory
	 * 
	 * @param factory
	 *            SSLSocketFactory
	 */
	public TlsSocketFactory(SSLSocketFactory factory)
	{
		// The factory must be non-null, or the first createSocket or cipher-suite call throws
		// NullPointerException.
		delegate = factory;
	}
	
	/**
	 * Set enabled protocol versions on SSL sockets
	 * 
	 * @param socket
	 *            原始
	 * @return Socket
	 */
	private static Socket applyProtocols(Socket socket)
	{
		// A plain Socket is returned unchanged, since only SSLSocket has setEnabledProtocols.
		if(socket instanceof SSLSocket)
		{
			final SSLSocket sslSocket = (SSLSocket) socket;
			// Replaces the enabled list: a socket offering TLSv1.1 and TLSv1.2 keeps only TLSv1.2.
			// Throws IllegalArgumentException if the platform does not support a listed protocol.
			sslSocket.setEnabledProtocols(tlsProtocols);
		}
		return socket;
	}
	
	@Override
	public final Socket createSocket(String s, int i)
		throws IOException
	{
		return applyProtocols(delegate.createSocket(s, i));
	}
	
	@Override
	public final Socket createSocket(String hostname, int port, InetAddress inaddr, int localPort)
		throws IOException
	{
		return applyProtocols(delegate.createSocket(hostname, port, inaddr, localPort));
	}
	
	@Override
	public final Socket createSocket(InetAddress inaddr, int i)
		throws IOException
	{
		return applyProtocols(delegate.createSocket(inaddr, i));
	}
	
	@Override
	public final Socket createSocket(InetAddress inaddr, int port, InetAddress localInetAddress, int localPort)
		throws IOException
	{
		return applyProtocols(delegate.createSocket(inaddr, port, localInetAddress, localPort));
	}
	
	@Override
	public final Socket createSocket(Socket socket, String s, int i, boolean flag)
		throws IOException
	{
		// Puts TLS over an existing connected socket; flag closes that underlying socket when the
		// new one is closed.
		return applyProtocols(delegate.createSocket(socket, s, i, flag));
	}
	
	@Override
	public final String[] getDefaultCipherSuites()
	{
		return delegate.getDefaultCipherSuites();
	}
	
	@Override
	public final String[] getSupportedCipherSuites()
	{
		return delegate.getSupportedCipherSuites();
	}
}
