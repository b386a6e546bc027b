/*
 * Stand-in for the HushTunnel server, which can't be had: one process with an SSH server
 * (Apache MINA SSHD) taking password logins from an accounts file and allowing local and
 * remote port forwarding, and a plain stand-in for the account service, which answers
 * each account's usage from the same file. Every account is on the free product (unpaid).
 *
 * java standin.StandInServer SSH_PORT HTTP_PORT [ACCOUNTS_FILE] [HOST_KEY_FILE]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class StandInServer {

	private static final String FREE_PRODUCT = "1";

	private final Properties accounts = new Properties();
	private final SshServer sshd = SshServer.setUpDefaultServer();
	private HttpServer accountService;

	public StandInServer(String accountsFile, String hostKeyFile) throws IOException {
		try (InputStream in = new FileInputStream(accountsFile)) {
			accounts.load(in);
		}
		sshd.setHost("127.0.0.1");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(hostKeyFile)));
		sshd.setPasswordAuthenticator((username, password, session) -> isAccount(username, password));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		List<NamedFactory<Cipher>> ciphers = new ArrayList<>();
		for (BuiltinCiphers cipher : BuiltinCiphers.VALUES) {
			if (cipher.isSupported() && cipher != BuiltinCiphers.none) {
				ciphers.add(cipher);
			}
		}
		sshd.setCipherFactories(ciphers);
	}

	private boolean isAccount(String username, String password) {
		return password != null && password.equals(accounts.getProperty(username + ".password"));
	}

	public void start(int sshPort, int httpPort) throws IOException {
		sshd.setPort(sshPort);
		sshd.start();
		accountService = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		accountService.createContext("/", this::answerUsage);
		accountService.start();
	}

	public int getSshPort() {
		return sshd.getPort();
	}

	public int getHttpPort() {
		return accountService.getAddress().getPort();
	}

	public void stop() throws IOException {
		accountService.stop(0);
		sshd.stop(true);
	}

	/**
	 * POST username and password (form-encoded): the account's figures as JSON, or 403.
	 */
	private void answerUsage(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			form.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
		}
		String username = form.get("username");
		byte[] answer = "{\"error\": \"Invalid Username/Password\"}".getBytes(StandardCharsets.UTF_8);
		int status = 403;
		if (isAccount(username, form.get("password"))) {
			status = 200;
			StringBuilder json = new StringBuilder("{");
			for (String field : new String[] { "port", "bt_port", "allowed", "used" }) {
				json.append(String.format("\"%s\": \"%s\", ", field, accounts.getProperty(username + "." + field, "0")));
			}
			json.append(String.format("\"version\": \"%s\", \"productid\": \"%s\"}", accounts.getProperty("version"), FREE_PRODUCT));
			answer = json.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args.length > 2 ? args[2] : "stubs/accounts.properties",
				args.length > 3 ? args[3] : "target/stand-in-hostkey.ser");
		server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.printf("Stand-in HushTunnel server: SSH on 127.0.0.1:%d, account service on http://127.0.0.1:%d/%n",
				server.getSshPort(), server.getHttpPort());
		Thread.currentThread().join();
	}
}
