package com.talnotro;

import com.talnotro.hushtunnel.PACServer;
import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Session;
import com.talnotro.hushtunnel.SessionFactory;
import com.talnotro.hushtunnel.Startup;
import com.talnotro.hushtunnel.StartupFactory;

import java.io.IOException;
import java.util.logging.LogManager;

/**
 * Entry point. It builds the session, starts the PAC server, shows the main view, and undoes proxy
 * settings when the JVM shuts down.
 */
public class Installer {
	
	private Session session;
	private View view;
	private PACServer pacServer;
	
	public static void main(String[] args) {
		final Installer installer = new Installer();
		installer.start();
		
		// The hook is registered only after start returns, so an exception thrown from start
		// leaves no cleanup hook. It runs on System.exit as well as on normal exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				installer.closing();
			};
		});
	}
	
	public void start() {
		
		SessionFactory sessionFactory = new SessionFactory();
		session = sessionFactory.createSession();
		
		/* startup */
		StartupFactory startupFactory = new StartupFactory();
		Startup startup = startupFactory.getStartupUtil();
		startup.getInstalledPrograms();
		
		pacServer = new PACServer(session);
		// The PAC URL and port are recorded in the session before auto-proxy config is switched
		// on.
		String url = pacServer.start();
		session.setPacUrl(url);
		session.setPacPort(pacServer.getPort());
		session.setAutoProxyConfig(true);
	
		
		try {
			LogManager.getLogManager().readConfiguration();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		}
		
		view = new View(session,this);
		// A missing saved position falls back to 0,0. A non-numeric stored value makes parseInt
		// throw.
		String locationX = session.getProperty("location.x", true).getValue();
		if ( locationX == null ) {
			locationX = "0";
		}
		String locationY = session.getProperty("location.y", true).getValue();
		if ( locationY == null ) {
			locationY = "0";
		}
		int x = Integer.parseInt(locationX);
		int y = Integer.parseInt(locationY);
		view.setLocation(x, y);
		view.setVisible(true);
        
        String firstRun = session.getProperty("noTips", true).getValue();
        // Tips are shown only when the stored value is "false", ignoring case. Any other value
        // suppresses them.
        if (firstRun.equalsIgnoreCase("false")) {
			try {
				Tips tips = new Tips(session);
				tips.setVisible(true);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
        }
	}
	public boolean closing() {
		
		// Only handlers that are both available and switched on are turned off.
		if ( session.getProgramHandlers() != null ) {
			for (ProgramHandler handler : session.getProgramHandlers().values()) {
				if ( handler.isAvailable() && handler.isSwitchedOn() ) {
					handler.turnOff(false);
				}	
			}    	
		}
		session.setAutoProxyConfig(false);
		
		// Location is put through the static setter and only persisted by saveUserSettings below.
		Session.putProperty("location.x", Integer.toString(view.getLocation().x));
		Session.putProperty("location.y", Integer.toString(view.getLocation().y));
		session.saveUserSettings();
		session.saveState();
		// Stopped last, after auto-proxy config has already been turned off.
		pacServer.stop();
				
		return true;
	}
}
