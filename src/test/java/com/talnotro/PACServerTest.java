package com.talnotro;

import static com.talnotro.TestProgram.*;
import static org.junit.Assert.*;

import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.util.OS;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PACServerTest {

	private static final String[] GET_URL = { "gconftool-2", "-g", "/system/proxy/autoconfig_url" };
	private static final String[] GET_MODE = { "gconftool-2", "-g", "/system/proxy/mode" };

	@BeforeClass
	public static void startProgram() throws Exception {
		OS.call(new String[] { "gconftool-2", "-s", "/system/proxy/autoconfig_url", "-t", "string", "http://before.example/proxy.pac" }, true);
		OS.call(new String[] { "gconftool-2", "-s", "/system/proxy/mode", "-t", "string", "manual" }, true);
		start("username", "alice", "password", "wonderland", "StrictHostKeyChecking.pybass", "true");
	}

	private static String pac(String agent) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(session.getPacUrl()).openConnection();
		connection.setRequestProperty("User-Agent", agent);
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	public void a_pacAnswersTheAskingProgramItsProxyAndMakesItActive() throws Exception {
		// a running "firefox": Turn On ends in "restart" until Firefox fetches its proxy
		Process firefox = new ProcessBuilder("bash", "-c", "exec -a firefox sleep 60").start();
		try {
			int port = freePort();
			ProgramHandler handler = handler("Firefox");
			handler.setPort(Integer.toString(port));
			handler.turnOn(false);
			assertEquals(2, handler.getState());
			String script = pac("Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0");
			assertTrue(script, script.startsWith("function FindProxyForURL(url, host) {"));
			assertTrue(script, script.contains(String.format("\"PROXY 127.0.0.1:%d; SOCKS5 127.0.0.1:%d\"", port, port)));
			assertEquals(3, handler.getState());
		} finally {
			firefox.destroy();
		}
	}

	@Test
	public void a_socksPortGetsTheSocks5AnswerWithTheBarePort() throws Exception {
		int port = freePort();
		ProgramHandler custom = handler("Generic-Application");
		custom.setPort(port + "s");
		custom.turnOn(false);
		String script = pac("curl/8.0");
		custom.turnOff(false);
		assertTrue(script, script.contains(String.format("\"SOCKS5 127.0.0.1:%d;\"", port)));
	}

	@Test
	public void b_latestAgentForOthersDirectWhenOffAndClosingRestoresTheSystemProxy() throws Exception {
		waitFor(() -> session.getPacUrl().equals(OS.call(GET_URL, true)[0]) && "auto".equals(OS.call(GET_MODE, true)[0]));

		int port = freePort();
		ProgramHandler custom = handler("Generic-Application");
		custom.setPort(Integer.toString(port));
		custom.turnOn(false);
		assertTrue(pac("curl/8.0").contains("PROXY 127.0.0.1:" + port));
		custom.turnOff(false);
		assertTrue(pac("curl/8.0").contains("\"DIRECT\""));

		installer.closing();
		waitFor(() -> "http://before.example/proxy.pac".equals(OS.call(GET_URL, true)[0]) && "manual".equals(OS.call(GET_MODE, true)[0]));
	}
}
