package com.talnotro;

import static com.talnotro.TestProgram.*;
import static org.junit.Assert.*;

import com.talnotro.hushtunnel.Action;
import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Session;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class TunnelTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start("username", "alice", "password", "wonderland", "StrictHostKeyChecking.pybass", "true");
	}

	private static double used() {
		return Double.parseDouble(session.getProperty("bandwidth.used", true).getValue());
	}

	private static ProgramHandler on(String key, String port) {
		ProgramHandler handler = handler(key);
		handler.setPort(port);
		handler.turnOn(false);
		assertTrue(key + " is on", handler.isSwitchedOn());
		return handler;
	}

	private static void assertClosed(int port) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			fail("port " + port + " is still open");
		} catch (ConnectException ex) {
		}
	}

	@Test
	public void turnOnCarriesTrafficThroughTheServerAndTurnOffClosesThePort() throws Exception {
		int lport = freePort();
		double before = used();
		byte[] page = "through the tunnel, to the last byte\n".repeat(8000).getBytes();
		try (ServerSocket service = service(8082, page)) {
			ProgramHandler chrome = on("Chrome", Integer.toString(lport));
			assertEquals(3, chrome.getState());
			for (int i = 0; i < 10; i++) {
				try (Socket socket = new Socket("127.0.0.1", lport)) {
					socket.setSoTimeout(10000);
					assertArrayEquals("answer " + i + " is whole", page, socket.getInputStream().readAllBytes());
				}
			}
			assertTrue("traffic counted", used() > before);
			chrome.turnOff(false);
			assertFalse(chrome.isSwitchedOn());
			assertClosed(lport);
		}
	}

	@Test
	public void socksPortTunnelsToTheAddressTheClientNames() throws Exception {
		int lport = freePort();
		int target = freePort();
		try (ServerSocket service = echoService(target)) {
			ProgramHandler custom = on("Generic-Application", lport + "s");
			try (Socket socket = new Socket("127.0.0.1", lport)) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				socket.getOutputStream().write(new byte[] { 5, 1, 0 });
				assertEquals(0, in.readUnsignedShort() & 0xff);
				byte[] host = "localhost".getBytes();
				socket.getOutputStream().write(new byte[] { 5, 1, 0, 3, (byte) host.length });
				socket.getOutputStream().write(host);
				socket.getOutputStream().write(new byte[] { (byte) (target >> 8), (byte) target });
				byte[] reply = new byte[10];
				in.readFully(reply);
				assertEquals("SOCKS5 request granted", 0, reply[1]);
				assertEquals("by SOCKS", roundTrip(socket, "by SOCKS"));
			}
			custom.turnOff(false);
		}
	}

	@Test
	public void remoteForwardSendsTheServersPortBackToTheLocalPortWhereTheAccountsVncClientMeetsIt() throws Exception {
		int lport = freePort();
		int rport = freePort();
		Session.putProperty("VNC-Server.remote.port", Integer.toString(rport));
		try (ServerSocket vnc = echoService(lport)) {
			ProgramHandler server = on("VNC-Server", Integer.toString(lport));
			try (Socket socket = new Socket("127.0.0.1", rport)) {
				assertEquals("from afar", roundTrip(socket, "from afar"));
			}
			int clientPort = freePort();
			ProgramHandler client = on("VNC-Client", Integer.toString(clientPort));
			try (Socket socket = new Socket("127.0.0.1", clientPort)) {
				assertEquals("client meets server", roundTrip(socket, "client meets server"));
			}
			client.turnOff(false);
			server.turnOff(false);
			assertFalse(server.isSwitchedOn());
		}
	}

	@Test
	public void wrongPasswordIsAnnouncedAsInvalidUsernamePassword() throws Exception {
		Session.putProperty("password", "not-wonderland");
		try {
			ProgramHandler chromium = session.getProgramHandlers().get("Chromium");
			chromium.setPort(Integer.toString(freePort()));
			actions.clear();
			chromium.turnOn(false);
			assertTrue(chromium.isError());
			assertFalse(chromium.isSwitchedOn());
			waitFor(() -> {
				boolean announced = false;
				for (Action action : actions.toArray(new Action[0])) {
					announced |= action.getMetaData() != null && "Invalid Username/Password".equals(action.getMetaData().get("error"));
				}
				return announced;
			});
		} finally {
			Session.putProperty("password", "wonderland");
		}
	}

	@Test
	public void unknownHostKeyIsToldAndTakenOnceTheCheckIsBypassed() throws Exception {
		File knownHosts = new File(home, ".hushtunnel/known_hosts");
		knownHosts.delete();
		Session.putProperty("StrictHostKeyChecking.pybass", "false");
		try {
			ProgramHandler chromium = session.getProgramHandlers().get("Chromium");
			chromium.setPort(Integer.toString(freePort()));
			chromium.turnOn(false);
			assertTrue(chromium.isError());
			assertTrue(session.getProperty("StrictHostKeyChecking.error", true).getValue().contains("HostKey"));
			Session.putProperty("StrictHostKeyChecking.pybass", "true");
			on("Chromium", chromium.getPort()).turnOff(false);
			assertTrue("key recorded", Files.readString(knownHosts.toPath()).contains("127.0.0.1"));
			Session.putProperty("StrictHostKeyChecking.pybass", "false");
			on("Chromium", chromium.getPort()).turnOff(false);
		} finally {
			Session.putProperty("StrictHostKeyChecking.pybass", "true");
		}
	}

	@Test
	public void programsOnOnePortShareOneTunnelThatTheLastTurnOffCloses() throws Exception {
		String port = Integer.toString(freePort());
		ProgramHandler chrome = on("Chrome", port);
		ProgramHandler chromium = on("Chromium", port);
		chrome.turnOff(false);
		new Socket("127.0.0.1", Integer.parseInt(port)).close();
		chromium.turnOff(false);
		assertClosed(Integer.parseInt(port));
	}

	@Test
	public void turnAllOffInTheAppsTabTurnsEveryProgramOff() throws Exception {
		final int port = freePort();
		final JComboBox<?> programs = find(view.getContentPane(), JComboBox.class).get(0);
		final ProgramHandler custom = (ProgramHandler) programs.getItemAt(programs.getItemCount() - 1);
		custom.setPort(Integer.toString(port));
		SwingUtilities.invokeAndWait(() -> {
			programs.setSelectedItem(custom);
			button(view.getContentPane(), "Turn On").doClick();
		});
		waitFor(() -> custom.isSwitchedOn() && button(view.getContentPane(), "Turn All Off").isEnabled());
		SwingUtilities.invokeAndWait(() -> button(view.getContentPane(), "Turn All Off").doClick());
		waitFor(() -> custom.getState() == 0);
		assertClosed(port);
	}
}
