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
}
