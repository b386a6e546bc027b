/*
 * Groups the Linux program handlers as public nested classes, each extending ProgramHandler. Every
 * handler tells the session which executable to look for in doCheck, and supplies a process name
 * and a key; the key names every Action it announces. The Firefox and Thunderbird handlers edit a
 * function in the program's Mozilla profile directory and then defer to the inherited on/off
 * logic. The two TigerVNC handlers replace that logic with their own session-run process start and
 * stop, tracking progress in the inherited state and isError fields.
 */
package com.talnotro.hushtunnel.linux;

import com.talnotro.hushtunnel.Action;
import com.talnotro.hushtunnel.Constants;
import com.talnotro.hushtunnel.DedicatedPortEnabled;
import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.RemoteForwardable;
import com.talnotro.hushtunnel.UnixHandlers;
import com.talnotro.hushtunnel.util.Mozilla;
import com.talnotro.hushtunnel.util.mozilla.Thunderbird;

import java.io.IOException;
import java.io.NotActiveException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ini4j.InvalidFileFormatException;

/**
 * LinuxStartup finds every public nested class here through getClasses, creates it with
 * newInstance and casts it to ProgramHandler. So each one must stay public and static, keep a
 * no-argument constructor and extend ProgramHandler, or that cast fails.
 */
public class LinuxHandlers extends UnixHandlers {

    public static class LinuxFirefoxHandler extends ProgramHandler {

        /**
         * Mozilla profile helper for the .mozilla/firefox directory, used by both turnOn and
         * turnOff to add and remove the same constant function.
         */
        Mozilla firefox = new Mozilla(".mozilla/firefox");

        @Override
        protected boolean doCheck() {
            // Installed when the session finds an executable named firefox; LinuxSession answers
            // this with which.
            return session.checkInstalledProgram("firefox");
        }

        @Override
        public void turnOn(Boolean automaticRestart) {
            // Profile errors are only logged, so the inherited turnOn below still runs even when
            // the function could not be written.
            try {
                this.firefox.addFunction(Constants.MOZILLA_FIREFOX_FUNCTION);
            } catch (InvalidFileFormatException ex) {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            } catch (IOException ex) {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            }

            super.turnOn(automaticRestart);
        }

        @Override
        public void turnOff(Boolean autoLaunch) {
            try {
                // Removes the same constant function that turnOn adds; as there, errors are logged
                // and super.turnOff still runs.
                this.firefox.removeFunction(Constants.MOZILLA_FIREFOX_FUNCTION);
            } catch (InvalidFileFormatException ex) {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            } catch (IOException ex) {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            }
            super.turnOff(autoLaunch);
        }

        @Override
        public String getProcessName() {
            // LinuxStartup runs which on this name and records the result under it, separately
            // from the executable checked in doCheck.
            return "firefox";
        }

        @Override
        public String getKey() {
            return "Firefox";
        }
    }

    public static class LinuxThunderbirdHandler extends ProgramHandler {

        /**
         * Declared as Mozilla but built as the Thunderbird subclass, so profile edits for the
         * .thunderbird directory go through Thunderbird's overrides.
         */
        Mozilla thunderbird = new Thunderbird(".thunderbird");

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("thunderbird");
        }

        @Override
        public void turnOn(Boolean automaticRestart) {
            try {
                // The port comes from the property named after the key, here Thunderbird.port, and
                // the host from local.ip; both are lowercased before use.
                String port = session.getProperty(getKey() + ".port", true).getValue().toLowerCase();
                String host = session.getProperty("local.ip", true).getValue().toLowerCase();
                // The template gets the port as its first format argument and the host as its
                // second.
                this.thunderbird.addFunction(String.format(Constants.MOZILLA_FUNCTION, port, host));
            } catch (InvalidFileFormatException ex) {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            } catch (IOException ex) {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            }
            
            // Reached after a logged profile error as well, so the inherited start logic is not
            // skipped.
            super.turnOn(automaticRestart);
        }

        @Override
        public void turnOff(Boolean autoLaunch) {
            try {
                // Errors are logged as in turnOn, and super.turnOff still runs afterwards.
                this.thunderbird.removeFunction(Constants.MOZILLA_FUNCTION);
            } catch (InvalidFileFormatException ex) {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            } catch (IOException ex) {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            }
            super.turnOff(autoLaunch);
        }

        @Override
        public String getProcessName() {
            return "thunderbird";
        }

        @Override
        public String getKey() {
            return "Thunderbird";
        }
    }

    /**
     * Chrome and Chromium add only detection and naming; turning on and off is inherited from
     * ProgramHandler unchanged.
     */
    public static class LinuxChromeHandler extends ProgramHandler {

        @Override
        protected boolean doCheck() {
            // Detected through the google-chrome executable, while the process name below is
            // chrome.
            return session.checkInstalledProgram("google-chrome");
        }

        @Override
        public String getProcessName() {
            return "chrome";
        }

        @Override
        public String getKey() {
            return "Chrome";
        }
    }

    public static class LinuxChromiumHandler extends ProgramHandler {

        @Override
        protected boolean doCheck() {
            // Detected through chromium-browser, but named chromium for process checks.
            return session.checkInstalledProgram("chromium-browser");
        }

        @Override
        public String getProcessName() {
            return "chromium";
        }

        @Override
        public String getKey() {
            return "Chromium";
        }
    }

    /**
     * Client side of TigerVNC: replaces the inherited on/off with a process run through
     * runSSLProcess, whose handle is kept in pfL so turnOff can stop it.
     */
    public static class LinuxTigerVNCClientHandler extends ProgramHandler implements DedicatedPortEnabled {


        @Override
        protected boolean doCheck() {
            // Both VNC handlers detect installation through the same TigerVNC executable name.
            return session.checkInstalledProgram("TigerVNC");
        }

        @Override
        public String getProcessName() {
            // Contains a space and is passed as one argument to the session's process check,
            // app-name lookup and restart.
            return "TigerVNC Viewer";
        }

        @Override
        public String getKey() {
            return "VNC-Client";
        }

        @Override
        public void turnOn(Boolean autoLaunch) {
            try {
                // State is set to 1 and announced before the process starts, then announced again
                // after start and auto-launch; turnOn itself changes state again only in its catch
                // blocks.
                this.state = 1;
                session.announce(new Action(getKey()));
                // The returned handle stays in pfL because turnOff passes it to stopSSLProcess to
                // stop this same process.
                this.pfL = session.runSSLProcess(this,false);
                this.startAutoLaunch(autoLaunch);
                session.announce(new Action(getKey()));
            } catch (NotActiveException e) {
                this.state = 0;
                this.isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", e.getMessage());
                Action action = new Action(getKey(), metadata);
                session.announce(action);
            } catch (Exception e) {
                this.state = 0;
                this.isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \n" +
                        "when you have no Internet connection or when there is a \n" +
                        "port conflict. If you are sure that you are connected \n" +
                        "to the Internet, then maybe the application you are trying \n" +
                        " to open is already running, or another running \n" +
                        "application is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), e.getMessage()});
        }
    }

        @Override
        public void turnOff(Boolean autoLaunch) {
            try {
                // Same set-1-and-announce step as turnOn, so listeners see the change before
                // stopping begins.
                this.state = 1;
                session.announce(new Action(getKey()));
                session.stopSSLProcess(this, pfL, false);
                // Relaunch happens only when autoLaunch is true and a matching process is still
                // found. autoLaunch is unboxed here, so a null value throws and ends in the catch
                // below. A restart that reports failure leaves state 2; otherwise state returns to
                // 0.
                if (autoLaunch && session.checkProcess(getProcessName())) {
                    if (session.restart(session.getAppName(getProcessName()), getProcessName())) {
                        this.state = 0;
                    } else {
                        this.state = 2;
                    }
                } else {
                    this.state = 0;
                }
                session.announce(new Action(getKey()));
            } catch (Exception e) {
                // Any failure while stopping resets state to 0, sets isError and announces the
                // fixed message.
                this.state = 0;
                this.isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \n" +
                        "when you have no Internet connection or when there is a \n" +
                        "port conflict. If you are sure that you are connected \n" +
                        "to the Internet, then maybe the application you are trying \n" +
                        "to open is already running, or another running \n" +
                        "application is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), e.getMessage()});
        }
    }
    }

    /**
     * Server side of TigerVNC: follows the client handler step for step, but starts and stops its
     * process through runSSRProcess and stopSSRProcess and keeps the handle in pfR.
     */
    public static class LinuxTigerVNCServerHandler extends ProgramHandler implements RemoteForwardable {

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("TigerVNC");
        }

        @Override
        public String getProcessName() {
            return "Vine Server";
        }

        @Override
        public String getKey() {
            return "VNC-Server";
        }

        @Override
        public void turnOn(Boolean autoLaunch) {
            try {
                this.state = 1;
                session.announce(new Action(getKey()));
                // pfR is the handle turnOff later passes to stopSSRProcess.
                this.pfR = session.runSSRProcess(this, false);
                this.startAutoLaunch(autoLaunch);
                session.announce(new Action(getKey()));
            } catch (NotActiveException e) {
                this.state = 0;
                this.isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", e.getMessage());
                Action action = new Action(getKey(), metadata);
                session.announce(action);
            } catch (Exception e) {
                this.state = 0;
                this.isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \n" +
                        "when you have no Internet connection or when there is a \n" +
                        "port conflict. If you are sure that you are connected \n" +
                        "to the Internet, then maybe the application you are trying \n" +
                        " to open is already running, or another running \n" +
                        "application is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), e.getMessage()});
            }


        }

        @Override
        public void turnOff(Boolean autoLaunch) {
            try {
                this.state = 1;
                session.announce(new Action(getKey()));
                session.stopSSRProcess(this, pfR, false);
                // Same relaunch rule as the client: restart only with autoLaunch true and the
                // process found, leaving state 2 if restart reports failure.
                if (autoLaunch && session.checkProcess(getProcessName())) {
                    if (session.restart(session.getAppName(getProcessName()), getProcessName())) {
                        this.state = 0;
                    } else {
                        this.state = 2;
                    }
                } else {
                    this.state = 0;
                }
                session.announce(new Action(getKey()));
            } catch (Exception e) {
                this.state = 0;
                this.isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \n" +
                        "when you have no Internet connection or when there is a \n" +
                        "port conflict. If you are sure that you are connected \n" +
                        "to the Internet, then maybe the application you are trying \n" +
                        "to open is already running, or another running \n" +
                        "application is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), e.getMessage()});
            }
        }
    }
    
}
