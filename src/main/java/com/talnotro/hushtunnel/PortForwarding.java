package com.talnotro.hushtunnel;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An SSH session to the HushTunnel server that forwards ports and counts the
 * traffic of its connections into the account's usage.
 */
public abstract class PortForwarding {

	protected static final Logger logger = Logger.getLogger("PortForwarding");

	protected int port;
	protected String user;
	protected String rhost;
	protected String password;
	protected String bypassCheck;
	protected Double initialUsedBandWidth;
	protected Cipher cipher;
	protected com.jcraft.jsch.Session session;
	private long bytes;

	protected PortForwarding(int port, String user, String rhost, String password, String bypassCheck, Double initialUsedBandWidth, Cipher cipher) {
		this.port = port;
		this.user = user;
		this.rhost = rhost;
		this.password = password;
		this.bypassCheck = bypassCheck;
		this.initialUsedBandWidth = initialUsedBandWidth;
		this.cipher = cipher;
	}

	/**
	 * Logs in to the server. Unless the host key check is bypassed, the
	 * server's key must be in ~/.hushtunnel/known_hosts; an unknown or changed
	 * key fails and is told in the "StrictHostKeyChecking.error" setting.
	 */
	protected void openSession() throws JSchException {
		JSch jsch = new JSch();
		File knownHosts = new File(System.getProperty("user.home"), ".hushtunnel/known_hosts");
		try {
			knownHosts.createNewFile();
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Cannot create " + knownHosts, ex);
		}
		jsch.setKnownHosts(knownHosts.getPath());
		session = jsch.getSession(user, rhost, port);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "true".equals(bypassCheck) ? "no" : "yes");
		session.setConfig("PreferredAuthentications", "password");
		session.setConfig("cipher.c2s", cipher.getJschName());
		session.setConfig("cipher.s2c", cipher.getJschName());
		try {
			session.connect(30000);
		} catch (JSchException ex) {
			if (ex.getMessage() != null && ex.getMessage().contains("HostKey")) {
				Session.putProperty("StrictHostKeyChecking.error", ex.getMessage());
			}
			if (ex.getMessage() != null && ex.getMessage().startsWith("Auth fail")) {
				// this JSch names the methods tried: "Auth fail for methods '...'"
				throw new JSchException("Auth fail", ex);
			}
			throw ex;
		}
	}

	public Boolean isConnected() {
		return session != null && session.isConnected();
	}

	public void disconnect() {
		if (session != null) {
			session.disconnect();
		}
	}

	private synchronized void count(int length) {
		bytes += length;
		Session.updateUsage(initialUsedBandWidth + bytes / (1024.0 * 1024.0));
	}

	protected InputStream counting(InputStream in) {
		return new FilterInputStream(in) {
			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				int read = super.read(buffer, offset, length);
				if (read > 0) {
					count(read);
				}
				return read;
			}
		};
	}

	protected OutputStream counting(OutputStream out) {
		return new FilterOutputStream(out) {
			@Override
			public void write(byte[] buffer, int offset, int length) throws IOException {
				out.write(buffer, offset, length);
				out.flush();
				count(length);
			}
		};
	}
}
