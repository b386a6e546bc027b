/*
 * Implements the Linux session with shell commands: proxy auto-configuration goes through
 * gconftool-2, and process checks, kills and launches run through bash via OS.call.
 * setAutoProxyConfig saves the previous proxy URL and mode in sessionState before switching to the
 * PAC URL, so a later call with false can put them back. checkProcess is the common test behind
 * kill, start and restart, each of which reports the process state after its command.
 */
package com.talnotro.hushtunnel.linux;

import com.talnotro.hushtunnel.Session;
import com.talnotro.hushtunnel.util.OS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.ini4j.InvalidFileFormatException;

public class LinuxSession extends Session {

    @Override
    public boolean setAutoProxyConfig(boolean switchOn) {
        boolean result = false;
        try {
            if (switchOn) {
                // The lock entry makes the save happen once, so repeated switch-on calls keep the
                // values from before the first call instead of overwriting them with the PAC
                // settings.
                if (sessionState.get("lock") == null) {
                    String prevUrl = getConf("/system/proxy/autoconfig_url");
                    String prevMode = getConf("/system/proxy/mode");
                    sessionState.put("autoproxy", prevUrl);
                    sessionState.put("mode", prevMode);
                    sessionState.put("lock", "yes");
                    saveState();
                }

                setConf("/system/proxy/autoconfig_url", "string", pacUrl);
                setConf("/system/proxy/mode", "string", "auto");
                result = true;
            } else {
                // Restores whatever was saved; if nothing was saved these are null and setConf
                // writes nothing. result stays false on this path.
                String prevUrl = sessionState.get("autoproxy");
                String prevMode = sessionState.get("mode");
                setConf("/system/proxy/autoconfig_url", "string", prevUrl);
                setConf("/system/proxy/mode", "string", prevMode);
                sessionState.remove("lock");
                saveState();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvalidFileFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String getConf(String key) throws IOException, InterruptedException {
        // Waits for gconftool-2 to exit before reading, and returns only the first line of its
        // output, or null if it printed nothing.
        Process process = Runtime.getRuntime().exec(String.format("gconftool-2 -g %s", key));
        process.waitFor();
        return new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    private void setConf(String key, String type, String val) throws IOException {
        // A null value skips the write; the command is started without waiting for it to finish.
        if (val != null) Runtime.getRuntime().exec(String.format("gconftool-2 -s %s -t %s %s", key, type, val));
    }

    @Override
    public boolean checkProcess(String processName) {
        // quoted so that process names containing spaces are matched as a single pattern
        String command = String.format("ps aux | grep -v grep | grep '%s'", processName);
        // grep -v grep drops the grep process itself from the listing, so any remaining line
        // counts as a match. The match is a substring of the whole ps line, not only of the
        // command name.
        String[] isRunning = OS.call(new String[]{"bash", "-c", command}, true);
        if ( isRunning.length > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean checkInstalledProgram(String programName) {
        // Counts as installed when which prints at least one line for the name.
        String[] isInstalled = OS.call(new String[]{"bash", "-c", "which " + programName}, true);
        if ( isInstalled.length > 0) {
            return true;
        }
        return false;
    }

    @Override
    public Boolean kill(String processName) {
        String command = String.format("killall '%s'", processName);
        OS.call(new String[]{"bash", "-c", command}, true);
        
    // Returns true when no matching process is found after killall.
    return !checkProcess(processName);
    }

    @Override
    public Boolean start(String appName, String processName) {
        
            // The trailing & backgrounds the app so the shell returns, and the check below runs
            // right away.
            String command = String.format("%s &", appName);
        OS.call(new String[]{"bash", "-c", command}, true);
    return checkProcess(processName);
    }

    @Override
    public Boolean restart(String appName, String processName) {
        // started whether or not one was running to be ended
        String command = String.format("/usr/bin/killall -9 '%s' ", processName);
        // sleep 2 gives the killed process time to exit before the new one is launched in the
        // background.
        command = command + " ; sleep 2 ; " + appName + " &";
        OS.call(new String[]{"/bin/bash", "-c", command}, true);
    return checkProcess(processName);
    }
    
}
