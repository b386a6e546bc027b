package com.talnotro.hushtunnel.Windows;

import com.talnotro.hushtunnel.Session;
import com.talnotro.hushtunnel.util.OS;

import java.io.File;

public class WindowsSession extends Session
{

    private static final String INTERNET_SETTINGS = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    @Override
    public boolean setAutoProxyConfig(boolean switchOn)
    {
        if (switchOn)
        {
            if (sessionState.get("lock") == null)
            {
                String prevUrl = null;
                // a line "    AutoConfigURL    REG_SZ    http://..."
                for (String line : OS.call(new String[]{"reg", "query", INTERNET_SETTINGS, "/v", "AutoConfigURL"}, true))
                {
                    if (line.contains("REG_SZ"))
                    {
                        prevUrl = line.substring(line.indexOf("REG_SZ") + 6).trim();
                    }
                }
                sessionState.put("autoproxy", prevUrl);
                sessionState.put("lock", "yes");
                saveState();
            }
            setAutoConfigURL(pacUrl);
            return true;
        }
        setAutoConfigURL(sessionState.get("autoproxy"));
        sessionState.remove("lock");
        saveState();
        return false;
    }

    private void setAutoConfigURL(String url)
    {
        if (url == null)
        {
            OS.call(new String[]{"reg", "delete", INTERNET_SETTINGS, "/v", "AutoConfigURL", "/f"}, true);
        }
        else
        {
            OS.call(new String[]{"reg", "add", INTERNET_SETTINGS, "/v", "AutoConfigURL", "/t", "REG_SZ", "/d", url, "/f"}, true);
        }
    }

    @Override
    public boolean checkProcess(String processName)
    {
        for (String line : OS.call(new String[]{"tasklist", "/FI", "IMAGENAME eq " + processName, "/NH"}, true))
        {
            if (line.toLowerCase().startsWith(processName.toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkInstalledProgram(String programName)
    {
        for (String programFiles : new String[]{System.getenv("ProgramFiles"), System.getenv("ProgramFiles(x86)"), System.getenv("APPDATA")})
        {
            if (programFiles != null && new File(programFiles, programName).isDirectory())
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public Boolean kill(String processName)
    {
        OS.call(new String[]{"taskkill", "/F", "/IM", processName}, true);
        return !checkProcess(processName);
    }

    @Override
    public Boolean start(String appName, String processName)
    {
        OS.call(new String[]{"cmd", "/c", "start", "\"\"", appName}, true);
        return checkProcess(processName);
    }

    @Override
    public Boolean restart(String appName, String processName)
    {
        kill(processName);
        return start(appName, processName);
    }
}
