/*
 * Carries out the macOS side of a session through bash commands: finding apps in /Applications,
 * probing and restarting processes, and switching each network service's automatic proxy settings
 * with networksetup. Switching the proxy on first saves each service's previous discovery flag and
 * URL in sessionState, guarded by a lock entry. Switching it off replays those saved values and
 * clears the lock. Names and URLs placed in the bash strings go through quote.
 */
package com.talnotro.hushtunnel.mac;

import com.talnotro.Authentication;
import com.talnotro.hushtunnel.Session;
import com.talnotro.hushtunnel.util.OS;
import com.talnotro.hushtunnel.util.Persistance;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

public class MacSession extends Session {
	
        /**
         * Folder holding the running jar: the code-source path with the jar name stripped, used to
         * locate include/starter.sh.
         */
        private static String directory = (StringUtils.remove(
                        StringUtils.remove(URI.create(MacSession.class
                                .getProtectionDomain().getCodeSource()
                                .getLocation().toString()).getPath(), "hushtunnel.jar"), "file:/"));

	/**
	 * Wraps a value in single quotes for bash and turns each embedded quote into '\'' so it stays
	 * literal; it's becomes 'it'\''s'.
	 */
	private static String quote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	@Override
	public boolean setAutoProxyConfig(boolean switchOn) {
            boolean result = false;
            // Without networksetup nothing here can be configured. Once the authentication dialog
            // releases the wait loop, starter.sh runs with the entered password and the user may
            // accept a reboot. System.exit then ends the process on this path.
            if (!Persistance.exists("/usr/bin/networksetup")) {
			Authentication auth = new Authentication(Boolean.TRUE);
			auth.setVisible(true);
			while (auth.isBlocked()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			try {
				OS.executeMacSudoScript(
						String.format("%s/include/starter.sh", directory),
						Authentication.getPassword());

				int ret = JOptionPane.showConfirmDialog(null,
						"You need to restart your computer for changes to take effect",
						"Restart", JOptionPane.YES_NO_OPTION);
				if (ret == JOptionPane.YES_OPTION) {
					OS.reboot(Authentication.getPassword());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.exit(0);
			return result;
                }
		String[] devices = getNetworkDevices();

		try {
			if (switchOn) {
				// Only the first switch-on after a switch-off captures each service's settings, so
				// a repeated call does not save the already-changed proxy values as the originals.
				if (sessionState.get("lock") == null) {
					for (String device : devices) {
						String prevConf = getDeviceConf(device);
						sessionState.put(device + "settings", prevConf);
						sessionState.put("lock", "yes");
					}
				}
				saveState();
				String[] commands = new String[3];
				commands[0] = "/bin/bash";
				commands[1] = "-c";
				for (String device : devices) {

					commands[2] = String.format(
							"sudo /usr/bin/networksetup -setproxyautodiscovery %s %s",
							quote(device), "On");
					OS.call(commands, true);

					commands[2] = String.format(
							"sudo /usr/bin/networksetup -setautoproxyurl %s %s ", quote(device),
							quote(String.valueOf(pacUrl)));

					OS.call(commands, true);
				}
				result = true;
			} else {
				String[] commands = new String[3];
				commands[0] = "/bin/bash";
				commands[1] = "-c";
				for (String device : devices) {
					// Restores from the saved "discovery,url" text. "Off," splits to just [Off]
					// because StringUtils.split drops empty tokens, so url becomes "". A service
					// with nothing saved yields null and is skipped.
					String[] settings = StringUtils.split(
							sessionState.get(device + "settings"),
							",");
					if (settings != null) {
						String url = (settings.length > 1) ? settings[1].trim() : "";

						String autoProxyDiscovery = settings[0].trim();

						commands[2] = String
								.format("sudo /usr/bin/networksetup -setproxyautodiscovery %s %s",
										quote(device), quote(autoProxyDiscovery));

						OS.call(commands, true);

						commands[2] = String.format(
								"sudo /usr/bin/networksetup -setautoproxyurl %s %s ", quote(device),
								quote(url));
						if (url.isEmpty() || url.equals("(null)")) {
							// it had no auto proxy URL: the auto proxy goes off again
							commands[2] = String.format(
									"sudo /usr/bin/networksetup -setautoproxystate %s off", quote(device));
						}

						OS.call(commands, true);
					}
				}
				// Dropping the lock lets the next switch-on capture fresh settings; saveState
				// persists that.
				sessionState.remove("lock");
				saveState();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean checkProcess(String processName) {
		// Bracketing the first letter, so firefox becomes [f]irefox, lets grep match the app but
		// not its own command line in the ps output. An empty name throws
		// StringIndexOutOfBoundsException.
		processName = "[" + processName.substring(0, 1) + "]"
				+ processName.substring(1);
		String command = String.format("ps ax | grep -i %s| grep -v -i \"helper\"",
				quote(processName));

		String[] lines = OS.call(new String[] { "bash", "-c", command }, true);

		if (lines.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean checkInstalledProgram(String programName) {
		// True when any entry directly inside /Applications contains the name, ignoring case;
		// Chrome matches Google Chrome.app.
		String[] lines = OS.call(new String[] { "bash", "-c",
				"find /Applications/ -maxdepth 1 -iname "
						+ quote("*" + programName + "*") + " " }, true);
		if (lines.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * get a list of valid appliances
	 */
	private String[] getNetworkDevices() {
		String[] lines = OS.call(new String[] { "bash", "-c",
				"networksetup -listallnetworkservices" }, true);

		List<String> result = new ArrayList<String>(Arrays.asList(lines));
		// Drops each line containing an asterisk or Bluetooth; each loop step removes one matching
		// entry, so duplicate lines all go.
		for (String line : lines) {
			if (line.contains("*")
					|| line.contains("Bluetooth")) {
				result.remove(line);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Get appliance configuration
	 */
	private String getDeviceConf(final String device) {
		String command = String.format(
				"sudo /usr/bin/networksetup -getproxyautodiscovery %s", quote(device));

		String[] lines = OS.call(new String[] { "bash", "-c", command }, true);

		String proxyAutoDiscovery = "Off";

		if (lines.length > 0) {
			proxyAutoDiscovery = StringUtils.remove(lines[0],
					"Auto Proxy Discovery: ");
		}
		command = String.format("sudo /usr/bin/networksetup -getautoproxyurl %s", quote(device));
		lines = OS.call(new String[] { "bash", "-c", command }, true);
		// Joined as "discovery,url"; the URL part keeps any space left after removing URL:, which
		// the restore path trims.
		return proxyAutoDiscovery + ","
				+ (lines.length > 0 ? StringUtils.remove(lines[0], "URL:") : "");
	}

	@Override
	public Boolean start(String appName, String processName) {
		String command = String.format("/usr/bin/open  %s", quote(appName));
		OS.call(new String[] { "/bin/bash", "-c", command }, true);
		return checkProcess(processName);
	}

	@Override
	public Boolean restart(String appName, String processName) {

		// Force-kills by process name, waits two seconds, reopens the app, then reports whether
		// the process is seen.
		String command = String.format("/usr/bin/killall -z -9 %s ", quote(processName));
		command += " ; sleep 2 ; ";
		command += String.format("/usr/bin/open  %s", quote(appName));

		OS.call(new String[] { "/bin/bash", "-c", command }, true);
		return checkProcess(processName);
	}

	@Override
	public Boolean kill(String processName) {
		return false;
	}
}
