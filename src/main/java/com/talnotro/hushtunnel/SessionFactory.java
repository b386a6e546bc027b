package com.talnotro.hushtunnel;

import com.talnotro.hushtunnel.Windows.WindowsHandlers;
import com.talnotro.hushtunnel.Windows.WindowsSession;
import com.talnotro.hushtunnel.linux.LinuxHandlers;
import com.talnotro.hushtunnel.linux.LinuxSession;
import com.talnotro.hushtunnel.mac.MacHandlers;
import com.talnotro.hushtunnel.mac.MacSession;
import com.talnotro.hushtunnel.solaris.SolarisSession;

import java.io.File;
import java.util.logging.Logger;

public class SessionFactory {
	
	public Session createSession(){
		
		File file = new File(System.getProperty("user.home"));
		File cacheDirectory = new File(file, ".hushtunnel");
		cacheDirectory.mkdir();
		
		Session session = null;

		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("nux") || osName.contains("nix")) {

			session = new LinuxSession();
			session.createHandlers(LinuxHandlers.class);
			Logger.getLogger("SessionFactory").info("Linux");

		} else if (osName.contains("windows")) {

			session = new WindowsSession();
			session.createHandlers(WindowsHandlers.class);
			Logger.getLogger("SessionFactory").info("Windows");

		} else if (osName.contains("mac")) {

			session = new MacSession();
			session.createHandlers(MacHandlers.class);
			Logger.getLogger("SessionFactory").info("Mac");

		} else { // Solaris, and the other Unix systems alike

			session = new SolarisSession();
			session.createHandlers(UnixHandlers.class);
			Logger.getLogger("SessionFactory").info("Solaris");
		}
		
		session.loadProgramHandlers();
		session.getEncryptionKey();
		session.loadUserSettings();
		session.loadSavedState();
		
		return session;
	}
}
