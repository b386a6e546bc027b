/*
 * Picks a Startup implementation from the lower-cased os.name system property and logs which
 * branch was taken; a name that matches none of the tests falls through to LinuxStartup.
 */
package com.talnotro.hushtunnel;

import com.talnotro.hushtunnel.Windows.WindowsStartup;
import com.talnotro.hushtunnel.linux.LinuxStartup;
import com.talnotro.hushtunnel.mac.MacStartup;

import java.util.logging.Logger;

public class StartupFactory
{

    public Startup getStartupUtil()
    {
        // Lower-casing first lets the substring tests match names such as "Linux" or "Windows 10"
        // whatever their case.
        String osName = System.getProperty("os.name").toLowerCase();
        Startup startup = null;
        if (osName.contains("nux") || osName.contains("nix"))
        {
            startup = new LinuxStartup();
            Logger.getLogger("StartupFactory").info("Linux");
        }
        else if (osName.contains("windows"))
        {
            startup = new WindowsStartup();
            Logger.getLogger("StartupFactory").info("Windows");
        }
        else if (osName.contains("mac"))
        {
            startup = new MacStartup();
            Logger.getLogger("StartupFactory").info("Mac");
        }
        else // Solaris, and the other Unix systems alike
        {
            startup = new LinuxStartup();
            Logger.getLogger("StartupFactory").info("Solaris");
        }

        // Never null, because every branch assigns an instance.
        return startup;
    }
}
