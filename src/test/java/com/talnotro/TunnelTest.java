package com.talnotro;

import static com.talnotro.TestProgram.*;
import static org.junit.Assert.*;

import com.talnotro.hushtunnel.Action;
import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Session;

import java.awt.Cursor;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.RepaintManager;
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
			assertTrue(server.isConnected());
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
	public void autoLaunchRestartsTheProgramAndKillEndsIt() throws Exception {
		ProgramHandler firefox = handler("Firefox");
		firefox.setPort(Integer.toString(freePort()));
		Process running = new ProcessBuilder("firefox").start();
		try {
			firefox.turnOn(true);
			assertEquals(3, firefox.getState());
			assertTrue("the running one is ended", running.waitFor(5, TimeUnit.SECONDS));
			assertTrue("and started anew", session.checkProcess("firefox"));
			firefox.turnOff(false);
			firefox.shutdown();
			waitFor(() -> !session.checkProcess("firefox"));
			session.restart(session.getAppName("firefox"), "firefox");
			assertTrue("one that was not running is started", session.checkProcess("firefox"));
			firefox.shutdown();
			waitFor(() -> !session.checkProcess("firefox"));
			running = new ProcessBuilder("firefox").start();
			assertTrue(firefox.shutdown());
		} finally {
			running.destroy();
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
	public void turnOnInTheAppsTabWithAWrongPasswordLeavesTheButtonReadingTurnOn() throws Exception {
		final JComboBox<?> programs = find(view.getContentPane(), JComboBox.class).get(0);
		final ProgramHandler custom = (ProgramHandler) programs.getItemAt(programs.getItemCount() - 1);
		custom.setPort(Integer.toString(freePort()));
		// no host-key error pending, as the window leaves it once it has told one
		Session.putProperty("StrictHostKeyChecking.error", "");
		Session.putProperty("password", "not-wonderland");
		try {
			final AbstractButton onOff = button(view.getContentPane(), "Turn On");
			SwingUtilities.invokeAndWait(() -> {
				programs.setSelectedItem(custom);
				onOff.doClick();
			});
			final JDialog error = dialog("Error");
			SwingUtilities.invokeAndWait(() -> button(error.getContentPane(), "OK").doClick());
			waitFor(() -> onOff.isEnabled() && view.getCursor().getType() == Cursor.DEFAULT_CURSOR);
			assertFalse(custom.isSwitchedOn());
			assertEquals("Turn On", onOff.getText());
			assertTrue(((ImageIcon) ((JLabel) field(view, "statusLabel")).getIcon()).getDescription().endsWith("/res/lock_off.png"));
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
		// the window is changed on the event thread alone
		final List<String> offThread = Collections.synchronizedList(new ArrayList<String>());
		RepaintManager manager = RepaintManager.currentManager(view);
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread()) {
					offThread.add(component.getClass().getSimpleName());
				}
				super.addDirtyRegion(component, x, y, w, h);
			}
		});
		try {
			SwingUtilities.invokeAndWait(() -> {
				programs.setSelectedItem(custom);
				button(view.getContentPane(), "Turn On").doClick();
			});
			waitFor(() -> custom.isSwitchedOn() && button(view.getContentPane(), "Turn All Off").isEnabled() && view.getCursor().getType() == Cursor.DEFAULT_CURSOR);
			SwingUtilities.invokeAndWait(() -> button(view.getContentPane(), "Turn All Off").doClick());
			waitFor(() -> custom.getState() == 0);
			assertClosed(port);
			final JDialog restart = dialog("HushTunnel");
			SwingUtilities.invokeAndWait(() -> button(restart.getContentPane(), "OK").doClick());
			assertEquals(Collections.emptyList(), offThread);
		} finally {
			RepaintManager.setCurrentManager(manager);
		}
	}

	@Test
	public void closingTheWindowWhileAProgramIsOnAsksAndNoKeepsItOn() throws Exception {
		ProgramHandler custom = on("Generic-Application", Integer.toString(freePort()));
		SwingUtilities.invokeLater(() -> view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING)));
		final JDialog ask = dialog("HushTunnel");
		SwingUtilities.invokeAndWait(() -> button(ask.getContentPane(), "No").doClick());
		Thread.sleep(1000);
		assertTrue(view.isDisplayable() && custom.isSwitchedOn());
		custom.turnOff(false);
	}
}
