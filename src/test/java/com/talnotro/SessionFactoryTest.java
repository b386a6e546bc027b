package com.talnotro;

import static org.junit.Assert.*;

import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Session;
import com.talnotro.hushtunnel.SessionFactory;
import com.talnotro.hushtunnel.StartupFactory;
import com.talnotro.hushtunnel.Windows.WindowsSession;
import com.talnotro.hushtunnel.Windows.WindowsStartup;
import com.talnotro.hushtunnel.solaris.SolarisSession;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class SessionFactoryTest {

	private static Session createOn(String osName, String osVersion) {
		assertNotNull(TestProgram.home);
		System.setProperty("os.name", osName);
		System.setProperty("os.version", osVersion);
		assertNotNull("a Startup for " + osName, new StartupFactory().getStartupUtil());
		return new SessionFactory().createSession();
	}

	@Test
	public void windowsAndSolarisGetTheirSessionWithItsHandlers() throws Exception {
		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		try {
			// uTorrent installs itself under %APPDATA%
			new File(System.getenv("APPDATA"), "uTorrent").mkdirs();
			Session windows = createOn("Windows 10", "10.0");
			assertTrue(windows instanceof WindowsSession);
			assertTrue(new StartupFactory().getStartupUtil() instanceof WindowsStartup);
			assertTrue("IE is available", windows.getProgramHandlers().get("IE").isAvailable());
			assertTrue("uTorrent is available", windows.getProgramHandlers().get("UTorrent").isAvailable());

			Session solaris = createOn("SunOS", "5.11");
			assertTrue(solaris instanceof SolarisSession);
			ProgramHandler custom = solaris.getProgramHandlers().values().iterator().next();
			assertEquals("Generic-Application", custom.getKey());
			assertTrue(custom.isAvailable());
		} finally {
			System.setProperty("os.name", osName);
			System.setProperty("os.version", osVersion);
		}
	}

	@Test
	public void windowsUTorrentForwardsItsPortOutAndTheServersPortBack() throws Exception {
		TestProgram.start("username", "alice", "password", "wonderland", "StrictHostKeyChecking.pybass", "true");
		File settings = new File(TestProgram.home, "AppData/Roaming/uTorrent/settings.dat");
		settings.getParentFile().mkdirs();
		Files.writeString(settings.toPath(), "d10:proxy.typei0ee");
		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		try {
			ProgramHandler uTorrent = createOn("Windows 10", "10.0").getProgramHandlers().get("UTorrent");
			int lport = TestProgram.freePort();
			int rport = TestProgram.freePort();
			uTorrent.setPort(Integer.toString(lport));
			Session.putProperty("UTorrent.remote.port", Integer.toString(rport));
			uTorrent.turnOn(false);
			assertTrue(uTorrent.isSwitchedOn());
			new Socket("127.0.0.1", lport).close();
			// the server listens on the account's port while uTorrent is on
			TestProgram.waitFor(() -> !free(rport));
			assertEquals(Integer.toString(lport), uTorrent.getPort());
			uTorrent.turnOff(false);
			assertEquals(0, uTorrent.getState());
			TestProgram.waitFor(() -> free(rport));
		} finally {
			System.setProperty("os.name", osName);
			System.setProperty("os.version", osVersion);
		}
	}

	private static boolean free(int port) {
		try (ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
