/*
 * Supplies the macOS program handlers, each a public nested ProgramHandler that the tunnel turns
 * on and off. Every handler reports three things: whether its app is found in /Applications
 * (doCheck through session.checkInstalledProgram), the process name used by ps and killall, and a
 * key that prefixes its session properties and names its announcements. Safari, Mail and Chrome
 * keep ProgramHandler's turnOn and turnOff. Firefox and Thunderbird edit a Mozilla profile entry
 * before delegating. uTorrent and the two VNC handlers run their own sequence of state
 * announcements, SSH forwards and optional app restart, and report failures as an Action carrying
 * an error text. MacStartup creates these classes by reflection, so each keeps a public
 * no-argument constructor.
 */
package com.talnotro.hushtunnel.mac;

import com.talnotro.hushtunnel.Action;
import com.talnotro.hushtunnel.Constants;
import com.talnotro.hushtunnel.DedicatedPortEnabled;
import com.talnotro.hushtunnel.DynamicForwardingAble;
import com.talnotro.hushtunnel.ProEnabled;
import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.RemoteForwardable;
import com.talnotro.hushtunnel.Session;
import com.talnotro.hushtunnel.UnixHandlers;
import com.talnotro.hushtunnel.util.Mozilla;
import com.talnotro.hushtunnel.util.mozilla.Thunderbird;
import com.talnotro.hushtunnel.util.utorrent.UTorrentSetting;

import java.io.IOException;
import java.io.NotActiveException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ini4j.InvalidFileFormatException;

/**
 * Mac implementation of all the application handlers.
 */
public class MacHandlers extends UnixHandlers {

    /**
     * Lets ProgramHandler do the tunnelling, and around it adds or removes a fixed Firefox profile
     * entry. The browser side is set up before the tunnel starts and cleared before it stops.
     */
    public static class MacFirefoxHandler extends ProgramHandler {

        /**
         * Profile helper for the Firefox support folder, given as a relative path starting at
         * Library. Its addFunction and removeFunction throw InvalidFileFormatException or
         * IOException, and both are handled below.
         */
        Mozilla firefox = new Mozilla("Library/Application Support/Firefox");

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("firefox");
        }

        @Override
        public void turnOn(Boolean autoLaunch) {
            try {
                // A failed profile edit is only logged; super.turnOn runs either way, so the
                // tunnel still starts without the browser entry.
                firefox.addFunction(Constants.MOZILLA_FIREFOX_FUNCTION);
            } catch (InvalidFileFormatException ex) {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            } catch (IOException ex) {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            }
            super.turnOn(autoLaunch);
        }

        @Override
        public void turnOff(Boolean autoLaunch) {
            try {
                // Same order as turnOn: the entry goes first, and super.turnOff runs even if
                // removing it failed.
                firefox.removeFunction(Constants.MOZILLA_FIREFOX_FUNCTION);
            } catch (InvalidFileFormatException ex) {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            } catch (IOException ex) {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            }
            super.turnOff(autoLaunch);
        }

        @Override
        public String getProcessName() {
            return "firefox";
        }

        @Override
        public String getKey() {
            return "Firefox";
        }
    }

    /**
     * Thunderbird handler; unlike Firefox, the profile entry it writes is built from the session's
     * port and local IP rather than a fixed constant.
     */
    public static class MacThunderbirdHandler extends ProgramHandler implements DynamicForwardingAble {

        /**
         * Thunderbird subclass of the Mozilla profile helper, rooted at Library/Thunderbird.
         */
        Mozilla thunderbird = new Thunderbird("Library/Thunderbird");

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("Thunderbird");
        }

        @Override
        public void turnOn(Boolean autoLaunch) {
            try {
                // Reads the key plus .port property, here Thunderbird.port, and the local IP,
                // lower-casing both before they go into the template.
                String port = session.getProperty(getKey() + ".port", true).getValue().toLowerCase();
                String host = session.getProperty("local.ip", true).getValue().toLowerCase();
                thunderbird.addFunction(String.format(Constants.MOZILLA_FUNCTION, port, host));
            } catch (InvalidFileFormatException ex) {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            } catch (IOException ex) {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            }
            super.turnOn(autoLaunch);
        }

        @Override
        public void turnOff(Boolean autoLaunch) {
            try {
                thunderbird.removeFunction(Constants.MOZILLA_FUNCTION);
            } catch (InvalidFileFormatException ex) {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            } catch (IOException ex) {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), ex.getMessage()});
            }
            super.turnOff(autoLaunch);
        }

        @Override
        public String getProcessName() {
            return "Thunderbird";
        }

        @Override
        public String getKey() {
            return "Thunderbird";
        }
    }

    /**
     * Safari, Mail and Chrome need no profile edits, so their turnOn and turnOff are
     * ProgramHandler's own; they only supply the install search term, process name and key.
     */
    public static class MacSafariHandler extends ProgramHandler {

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("safari");
        }

        @Override
        public String getProcessName() {
            return "safari";
        }

        @Override
        public String getKey() {
            return "Safari";
        }
    }

    /**
     * Mail differs from Safari only in also implementing DynamicForwardingAble, as Thunderbird
     * does.
     */
    public static class MacMailHandler extends ProgramHandler implements DynamicForwardingAble {

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("Mail");
        }

        @Override
        public String getProcessName() {
            return "Mail";
        }

        @Override
        public String getKey() {
            return "Mail";
        }
    }

    /**
     * Three different names: the install search looks for *Chrome* in /Applications, the process
     * name is Google Chrome, and the key is Chrome.
     */
    public static class MacChromeHandler extends ProgramHandler {

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("Chrome");
        }

        @Override
        public String getProcessName() {
            return "Google Chrome";
        }

        @Override
        public String getKey() {
            return "Chrome";
        }
    }

    /**
     * uTorrent handler that replaces ProgramHandler's turnOn and turnOff. It rewrites the app's
     * settings.dat and opens both a local and a remote forward, taking care to leave the
     * UTorrent.port property as it found it.
     */
    public static class UtorrentHandler extends ProgramHandler implements ProEnabled {

        /**
         * Absolute path fixed when the handler is created, from the user.home system property;
         * turnOn and turnOff both write this file.
         */
        private final String settingsPath = System.getProperty("user.home") + "/Library/Application Support/uTorrent/settings.dat";

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("uTorrent");
        }

        @Override
        public String getProcessName() {
            return "uTorrent";
        }

        @Override
        public String getKey() {
            return "UTorrent";
        }

        @Override
        public void turnOn(Boolean autoLaunch) {
            // Read before the try so the catch block can put the original local port back.
            String port = session.getProperty(getKey() + ".port", true).getValue();
            try {
                // Writes the value 4, the local IP, the local port and UTorrent.remote.port into
                // settings.dat through UTorrentSetting; turnOff writes 0 into all four.
                UTorrentSetting.updateSetting(settingsPath, "4", session.getProperty("local.ip", true).getValue(), port, session.getProperty(getKey() + ".remote.port", true).getValue());
                // State 1 is set and announced before any forward opens, and announced again after
                // startAutoLaunch, so listeners see both the start and the end of the change.
                state = 1;
                session.announce(new Action(getKey()));
                // Cleared before runSSLProcess, so if that call throws, the catch block finds pfL
                // null and stops nothing.
                pfL = null;
                pfL = session.runSSLProcess(this, false);
                // UTorrent.port temporarily holds the remote port while runSSRProcess opens the
                // remote forward, then gets the saved local port back. For local 8080 and remote
                // 9090, the property reads 9090 only during that one call.
                Session.putProperty(getKey() + ".port", session.getProperty(getKey() + ".remote.port", true).getValue());
                pfR = session.runSSRProcess(this, false);
                Session.putProperty(getKey() + ".port", port);

                startAutoLaunch(autoLaunch);
                session.announce(new Action(getKey()));

            } catch (Exception e) {
                // Undoes the port swap in case the exception came from runSSRProcess, then tears
                // down a local forward if one was opened, so a half-started handler does not keep
                // a tunnel.
                Session.putProperty(getKey() + ".port", port);
                if (pfL != null) {
                    session.stopSSLProcess(this, pfL, false);
                }
                // Failure leaves state 0 with isError set and announces an Action whose metadata
                // carries a user-facing error text, then logs the exception message.
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), e.getMessage()});
            }
        }

        @Override
        public void turnOff(Boolean autoLaunch) {
            try {
                // Zeroes the four settings.dat values written by turnOn before the forwards close.
                UTorrentSetting.updateSetting(settingsPath, "0", "0", "0", "0");
                state = 1;
                session.announce(new Action(getKey()));
                session.stopSSLProcess(this, pfL, true);
                // Same temporary port swap as turnOn, here around stopSSRProcess, restoring the
                // local port afterwards.
                String port = session.getProperty(getKey() + ".port", true).getValue();
                Session.putProperty(getKey() + ".port", session.getProperty(getKey() + ".remote.port", true).getValue());
                session.stopSSRProcess(this, pfR, true);
                Session.putProperty(getKey() + ".port", port);

                // Restarts the app only when autoLaunch is set and ps shows it running. State ends
                // at 0 after a successful restart or when no restart is needed, and at 2 when
                // restart reports the process not running.
                if (autoLaunch && session.checkProcess(getProcessName())) { // Check if app is running
                    if (session.restart(session.getAppName(getProcessName()), getProcessName())) {
                        state = 0;
                    } else {
                        state = 2;
                    }
                } else {
                    state = 0;
                }
                session.announce(new Action(getKey()));
            } catch (Exception e) {
                // Any failure, including one writing settings.dat, ends at state 0 with isError
                // set and the same error announcement as turnOn.
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnOff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), e.getMessage()});
            }
        }
    }

    /**
     * VNC viewer handler that opens only a local forward (pfL); on turnOff it closes it and
     * restarts the viewer if it is running.
     */
    public static class MacTigerVNCClientHandler extends ProgramHandler implements DedicatedPortEnabled {

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("TigerVNC");
        }

        @Override
        public String getProcessName() {
            return "TigerVNC Viewer";
        }

        @Override
        public String getKey() {
            return "VNC-Client";
        }

        @Override
        public void turnOn(Boolean autoLaunch) {
            try {
                // State 1 is announced before the forward opens; a second announcement follows
                // startAutoLaunch.
                state = 1;
                session.announce(new Action(getKey()));
                pfL = session.runSSLProcess(this, false);
                startAutoLaunch(autoLaunch);
                session.announce(new Action(getKey()));
            } catch (NotActiveException e) {
                // A NotActiveException's own message goes to the UI as is and nothing is logged;
                // other exceptions get the generic SSH error text and a log entry.
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", e.getMessage());
                Action action = new Action(getKey(), metadata);
                session.announce(action);
            } catch (Exception e) {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \n to open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]{getKey(), e.getMessage()});
            }
        }

        @Override
        public void turnOff(Boolean autoLaunch) {
            try {
                state = 1;
                session.announce(new Action(getKey()));
                session.stopSSLProcess(this, pfL, false);

                // Same restart rule as uTorrent: state 0 after a successful restart or when no
                // restart is needed, 2 when restart reports the viewer not running.
                if (autoLaunch && session.checkProcess(getProcessName())) { // Check if app is running
                    if (session.restart(session.getAppName(getProcessName()), getProcessName())) {
                        state = 0;
                    } else {
                        state = 2;
                    }
                } else {
                    state = 0;
                }
                session.announce(new Action(getKey()));
            } catch (Exception e) {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), e.getMessage()});
            }
        }
    }

    /**
     * VNC server handler, the mirror of the client: it opens and closes only a remote forward
     * (pfR), and finds the app by searching /Applications for Vine Server.
     */
    public static class MacTigerVNCServerHandler extends ProgramHandler implements RemoteForwardable {

        @Override
        protected boolean doCheck() {
            return session.checkInstalledProgram("Vine Server");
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
                state = 1;
                session.announce(new Action(getKey()));
                pfR = session.runSSRProcess(this, false);
                startAutoLaunch(autoLaunch);
                session.announce(new Action(getKey()));
            } catch (NotActiveException e) {
                // As in the client, a NotActiveException's message is shown unchanged and not
                // logged.
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", e.getMessage());
                Action action = new Action(getKey(), metadata);
                session.announce(action);
            } catch (Exception e) {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \n to open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), e.getMessage()});
            }
        }

        @Override
        public void turnOff(Boolean autoLaunch) {
            try {
                state = 1;
                session.announce(new Action(getKey()));
                session.stopSSRProcess(this, pfR, false);


                // Ends at state 0 or 2 by the same restart rule as the client.
                if (autoLaunch && session.checkProcess(getProcessName())) { // Check if app is running
                    if (session.restart(session.getAppName(getProcessName()), getProcessName())) {
                        state = 0;
                    } else {
                        state = 2;
                    }
                } else {
                    state = 0;
                }
                session.announce(new Action(getKey()));
            } catch (Exception e) {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<String, Object>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]{getKey(), e.getMessage()});
            }
        }
    }
}
