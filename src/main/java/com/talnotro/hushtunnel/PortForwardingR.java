package com.talnotro.hushtunnel;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Remote port forwarding: the server listens on rport and sends each
 * connection back to lport on this machine.
 */
public class PortForwardingR extends PortForwarding {

	private final int lport;
	private final int rport;

	public PortForwardingR(int port, int lport, int rport, String user, String rhost, String password, String bypassCheck, Double initialUsedBandWidth, Cipher cipher) {
		super(port, user, rhost, password, bypassCheck, initialUsedBandWidth, cipher);
		this.lport = lport;
		this.rport = rport;
	}

	public void connect() throws JSchException {
		openSession();
		session.setPortForwardingR(null, rport, "127.0.0.1", lport, new SocketFactory() {
			public Socket createSocket(String host, int port) throws IOException {
				return new Socket(host, port) {
					@Override
					public InputStream getInputStream() throws IOException {
						return counting(super.getInputStream());
					}

					@Override
					public OutputStream getOutputStream() throws IOException {
						return counting(super.getOutputStream());
					}
				};
			}

			public InputStream getInputStream(Socket socket) throws IOException {
				return socket.getInputStream();
			}

			public OutputStream getOutputStream(Socket socket) throws IOException {
				return socket.getOutputStream();
			}
		});
	}
}
