/*
 * Records which handler apps are present by instantiating each public member class MacHandlers
 * exposes, searching /Applications for its process name, and saving the first matching path per
 * name under .hushtunnel.
 */
package com.talnotro.hushtunnel.mac;

import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Startup;
import com.talnotro.hushtunnel.util.OS;
import com.talnotro.hushtunnel.util.Persistance;

public class MacStartup implements Startup {
	@Override
	public void getInstalledPrograms() {
		Class<?>[] handlerClasses = MacHandlers.class.getClasses();
		for (Class<?> handler : handlerClasses) {
			try {
				ProgramHandler programHandler = (ProgramHandler) handler
						.newInstance();
				// The search uses the process name, so Chrome is looked up as Google Chrome.
				String[] lines = OS.call(new String[] { "bash", "-c",
						"find /Applications/ -maxdepth 1 -iname "
								+ quote("*" + programHandler.getProcessName() + "*") + " " }, true);
				if (lines.length > 0) {
					installedApps.put(programHandler.getProcessName(), lines[0]);
				}
			} catch (InstantiationException ex) {
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			}
		}
		Persistance.save(installedApps, ".hushtunnel/installed_programmes");
	}

	private static String quote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
