package com.talnotro.hushtunnel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serves the proxy auto-config script that the system proxy points at: each
 * program that asks gets its own proxy.
 */
public class PACServer implements HttpHandler {

	private static final Logger logger = Logger.getLogger("PACServer");

	/** display name of the program turned on last */
	public static String latestAgent;
	public static long updateTime;

	private final Session session;
	private HttpServer server;

	public PACServer(Session session) {
		this.session = session;
	}

	/**
	 * @return the script's URL
	 */
	public String start() {
		String host = session.getProperty("local.ip", true).getValue();
		try {
			server = HttpServer.create(new InetSocketAddress(host, 0), 0);
			server.createContext("/", this);
			server.start();
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Cannot start the PAC server", ex);
			return null;
		}
		return String.format("http://%s:%d/proxy.pac", host, getPort());
	}

	public Integer getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String agent = exchange.getRequestHeaders().getFirst("User-Agent");
		ProgramHandler program = null;
		ProgramHandler latest = null;
		for (ProgramHandler handler : session.getProgramHandlers().values()) {
			if (program == null && agent != null && agent.contains(handler.getKey())) {
				program = handler;
			}
			if (handler.getDisplayName().equals(latestAgent)) {
				latest = handler;
			}
		}
		if (program == null) {
			program = latest;
		}
		String proxy = program != null ? program.createAutoProxyExpression() : "DIRECT";
		byte[] script = String.format("function FindProxyForURL(url, host) {\n\treturn \"%s\";\n}\n", proxy).getBytes();
		exchange.getResponseHeaders().set("Content-Type", "application/x-ns-proxy-autoconfig");
		exchange.sendResponseHeaders(200, script.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(script);
		}
	}
}
