package com.talnotro.hushtunnel;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.JSchException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;

/**
 * Local port forwarding: lhost:lport on this machine goes through the server,
 * to the server's own rport, or as a SOCKS5 proxy to what the client names.
 */
public class PortForwardingL extends PortForwarding {

	private final int lport;
	private final String lhost;
	private final int rport;
	private ServerSocket serverSocket;

	public PortForwardingL(int port, int lport, String lhost, int rport, String user, String rhost, String password, String bypassCheck, Double initialUsedBandWidth, Cipher cipher) {
		super(port, user, rhost, password, bypassCheck, initialUsedBandWidth, cipher);
		this.lport = lport;
		this.lhost = lhost;
		this.rport = rport;
	}

	/**
	 * @param dynamic a SOCKS5 proxy rather than a forward to the server's rport
	 */
	public void connect(final boolean dynamic) throws JSchException {
		openSession();
		try {
			serverSocket = new ServerSocket();
			serverSocket.bind(new InetSocketAddress(lhost, lport));
		} catch (IOException ex) {
			session.disconnect();
			throw new JSchException("PortForwardingL: local port " + lhost + ":" + lport + " cannot be bound.", ex);
		}
		Thread acceptor = new Thread("PortForwardingL-" + lport) {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						Socket socket = serverSocket.accept();
						new Thread(() -> forward(socket, dynamic), "PortForwardingL-" + lport + "-connection").start();
					} catch (IOException ex) {
						logger.log(Level.FINE, "Local port " + lport + " closed", ex);
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void forward(Socket socket, boolean dynamic) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String host = "127.0.0.1";
			int toPort = rport;
			if (dynamic) {
				DataInputStream request = new DataInputStream(in);
				// greeting: version, methods; answered with "no authentication"
				request.readUnsignedByte();
				request.readFully(new byte[request.readUnsignedByte()]);
				out.write(new byte[] { 5, 0 });
				// request: version, command, reserved, address type, address, port
				byte[] head = new byte[4];
				request.readFully(head);
				if (head[3] == 3) {
					byte[] name = new byte[request.readUnsignedByte()];
					request.readFully(name);
					host = new String(name, "US-ASCII");
				} else {
					byte[] address = new byte[head[3] == 4 ? 16 : 4];
					request.readFully(address);
					host = InetAddress.getByAddress(address).getHostAddress();
				}
				toPort = request.readUnsignedShort();
			}
			ChannelDirectTCPIP channel = (ChannelDirectTCPIP) session.openChannel("direct-tcpip");
			channel.setHost(host);
			channel.setPort(toPort);
			channel.setOrgIPAddress(socket.getInetAddress().getHostAddress());
			channel.setOrgPort(socket.getPort());
			channel.setInputStream(counting(in), true);
			InputStream fromServer = channel.getInputStream();
			try {
				channel.connect(30000);
			} catch (JSchException ex) {
				if (dynamic) {
					out.write(new byte[] { 5, 5, 0, 1, 0, 0, 0, 0, 0, 0 });
				}
				throw ex;
			}
			if (dynamic) {
				out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
			}
			OutputStream toClient = counting(out);
			byte[] buffer = new byte[32768];
			for (int read; (read = fromServer.read(buffer)) > 0;) {
				toClient.write(buffer, 0, read);
			}
			channel.disconnect();
			socket.close();
		} catch (IOException | JSchException ex) {
			logger.log(Level.WARNING, "Cannot forward a connection of local port " + lport, ex);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void disconnect() {
		try {
			serverSocket.close();
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Cannot close local port " + lport, ex);
		}
		super.disconnect();
	}
}
