/*
 * Records which Linux handler programs are present. It creates each public nested handler class of
 * LinuxHandlers and runs which on its process name. Where which prints something, it stores the
 * first output line under that name, then saves the map to .hushtunnel/installed_programmes.
 */
package com.talnotro.hushtunnel.linux;

import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.Startup;
import com.talnotro.hushtunnel.util.OS;
import com.talnotro.hushtunnel.util.Persistance;

public class LinuxStartup implements Startup{

    @Override
    public void getInstalledPrograms() {

        for (Class<?> handler: LinuxHandlers.class.getClasses()) {
        try {
            ProgramHandler programHandler = (ProgramHandler)handler.newInstance();
            String[] isInstalled = OS.call(new String[]{"bash", "-c", "which '" + programHandler.getProcessName() + "' "}, true);
            if ( isInstalled.length > 0) {
            installedApps.put(programHandler.getProcessName(), isInstalled[0]);
        }
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        }
        Persistance.save(installedApps, ".hushtunnel/installed_programmes");
    }
}
