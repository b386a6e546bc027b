/*
 * Windows implementations of ProgramHandler, one static nested class per program, each overriding
 * doCheck, getProcessName and getKey. The Firefox and Thunderbird handlers also override turnOn
 * and turnOff: they edit profile settings through a Mozilla object, then defer to the inherited
 * methods. UtorrentHandler and the two VNC handlers instead run and stop forwards through session
 * themselves. They set state to 1 and announce an Action before working and announce again when
 * done. On failure they set state 0 and isError and announce an Action whose metadata holds an
 * "error" text. The shared home string and an os.version test choose between older and newer
 * per-user folder layouts.
 */
package com.talnotro.hushtunnel.Windows;

import com.talnotro.hushtunnel.Action;
import com.talnotro.hushtunnel.Constants;
import com.talnotro.hushtunnel.DedicatedPortEnabled;
import com.talnotro.hushtunnel.DynamicForwardingAble;
import com.talnotro.hushtunnel.ProEnabled;
import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.RemoteForwardable;
import com.talnotro.hushtunnel.Session;
import com.talnotro.hushtunnel.util.Mozilla;
import com.talnotro.hushtunnel.util.mozilla.Thunderbird;
import com.talnotro.hushtunnel.util.utorrent.UTorrentSetting;

import java.io.File;
import java.io.IOException;
import java.io.NotActiveException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ini4j.InvalidFileFormatException;

public class WindowsHandlers
{

    static String home = System.getProperty("user.home").replace("\\", "//");

    public static class WindowsFirefoxHandler extends ProgramHandler
    {

        /**
         * Profile editor created once in the constructor; turnOn and turnOff both use it with the
         * same constant.
         */
        Mozilla firefox;

        /**
         * Parses os.version as a float, so "6.1" gives 6.1 and "10.0" gives 10.0, and both take
         * the AppData branch. A value that is not a plain number makes Float.parseFloat throw
         * NumberFormatException out of the constructor.
         */
        public WindowsFirefoxHandler()
        {
            float version = Float.parseFloat(System.getProperty("os.version"));

            // versions below 6.0 use the old "Application Data" profile layout
            if (version < 6.0F)
            {
                firefox = new Mozilla("Application Data//Mozilla//Firefox");
            }
            else
            {
                // The newer layout uses the two-argument constructor, whose second path is the
                // parent folder of the first.
                firefox = new Mozilla("AppData//Roaming//Mozilla//Firefox", "AppData//Roaming//Mozilla");
            }
        }

        /**
         * Presence is decided by the session's lookup under a display name, not by probing folders
         * as WindowsChromeHandler does.
         */
        @Override
        protected boolean doCheck()
        {
            return session.checkInstalledProgram("Mozilla Firefox");
        }

        /**
         * Writes the Firefox constant into the profile, then runs the inherited turnOn. The two
         * checked exceptions from the edit are only logged, so the inherited switch-on still
         * happens after a failed edit. Any runtime exception skips it and reaches the caller.
         */
        @Override
        public void turnOn(Boolean autoLaunch)
        {
            try
            {
                firefox.addFunction(Constants.MOZILLA_FIREFOX_FUNCTION);
            }
            catch (InvalidFileFormatException ex)
            {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]
                        {
                            getKey(), ex.getMessage()
                        });
            }
            catch (IOException ex)
            {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]
                        {
                            getKey(), ex.getMessage()
                        });
            }

            // Reached whenever the profile edit returns normally or fails with one of the two
            // caught exceptions.
            super.turnOn(autoLaunch);
        }

        /**
         * Mirror of turnOn: it removes the same constant, logs any failure of the removal under
         * the Handler-turnoff logger, and runs super.turnOff afterwards either way.
         */
        @Override
        public void turnOff(Boolean autoLaunch)
        {
            try
            {
                firefox.removeFunction(Constants.MOZILLA_FIREFOX_FUNCTION);
            }
            catch (InvalidFileFormatException ex)
            {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]
                        {
                            getKey(), ex.getMessage()
                        });
            }
            catch (IOException ex)
            {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]
                        {
                            getKey(), ex.getMessage()
                        });
            }

            super.turnOff(autoLaunch);
        }

        @Override
        public String getProcessName()
        {
            return "firefox.exe";
        }

        /**
         * The key value is also the prefix for session property names (key + ".port") and the
         * identifier of the Actions the handlers below announce.
         */
        @Override
        public String getKey()
        {
            return "Firefox";
        }
    }

    public static class WindowsChromeHandler extends ProgramHandler
    {

        /**
         * Treats the program as present when either the AppData//Local data folder or the older
         * Local Settings folder exists under home; no session lookup is made.
         */
        @Override
        protected boolean doCheck()
        {
            if (new File(home + "//AppData//Local//Google//Chrome").exists()
                    || new File(home + "//Local Settings//Application Data//Google//Chrome").exists())
            {
                return true;
            }

            return false;
        }

        @Override
        public String getProcessName()
        {
            return "chrome.exe";
        }

        @Override
        public String getKey()
        {
            return "Chrome";
        }
    }

    public static class WindowsThunderbirdHandler extends ProgramHandler implements DynamicForwardingAble
    {

        /**
         * Built in the constructor as a Thunderbird instance, pointed at the profile folder that
         * matches the Windows version.
         */
        Mozilla thunderbird;

        /**
         * Uses the same os.version split as WindowsFirefoxHandler, but always with the
         * one-argument constructor.
         */
        public WindowsThunderbirdHandler()
        {
            float version = Float.parseFloat(System.getProperty("os.version"));

            if (version < 6.0F)
            {
                thunderbird = new Thunderbird("Application Data//Thunderbird");
            }
            else
            {
                thunderbird = new Thunderbird("AppData//Roaming//Thunderbird");
            }
        }

        @Override
        protected boolean doCheck()
        {
            return session.checkInstalledProgram("Mozilla Thunderbird");
        }

        @Override
        public void turnOn(Boolean autoLaunch)
        {
            try
            {
                // The key prefix makes this "Thunderbird.port"; both properties are read with the
                // true flag.
                String port = session.getProperty(getKey() + ".port", true).getValue().toLowerCase();
                String ip = session.getProperty("local.ip", true).getValue().toLowerCase();

                thunderbird.addFunction(String.format(Constants.MOZILLA_FUNCTION, port, ip));
            }
            catch (InvalidFileFormatException ex)
            {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]
                        {
                            getKey(), ex.getMessage()
                        });
            }
            catch (IOException ex)
            {
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]
                        {
                            getKey(), ex.getMessage()
                        });
            }

            super.turnOn(autoLaunch);
        }

        /**
         * Removes Constants.MOZILLA_FUNCTION from the profile and logs a failed removal;
         * super.turnOff runs either way.
         */
        @Override
        public void turnOff(Boolean autoLaunch)
        {
            try
            {
                thunderbird.removeFunction(Constants.MOZILLA_FUNCTION);
            }
            catch (InvalidFileFormatException ex)
            {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]
                        {
                            getKey(), ex.getMessage()
                        });
            }
            catch (IOException ex)
            {
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]
                        {
                            getKey(), ex.getMessage()
                        });
            }

            super.turnOff(autoLaunch);
        }

        @Override
        public String getProcessName()
        {
            return "thunderbird.exe";
        }

        @Override
        public String getKey()
        {
            return "Thunderbird";
        }
    }

    public static class SafariHandler extends ProgramHandler
    {

        /**
         * Presence comes from session.checkInstalledProgram with the name "safari". There is no
         * turnOn or turnOff override, so switching uses the inherited ProgramHandler behaviour.
         */
        @Override
        protected boolean doCheck()
        {
            return session.checkInstalledProgram("safari");
        }

        @Override
        public String getProcessName()
        {
            return "Safari.exe";
        }

        @Override
        public String getKey()
        {
            return "Safari";
        }
    }

    /**
     * Switching here rewrites the settings.dat file at settingsPath and runs both a local and a
     * remote forward directly, without calling the inherited turnOn or turnOff.
     */
    public static class UtorrentHandler extends ProgramHandler implements ProEnabled
    {

        /**
         * Absolute path to settings.dat, fixed at construction from home and the os.version split:
         * below 6.0 it uses the Application Data form, otherwise the AppData//Roaming form.
         */
        private final String settingsPath;

        public UtorrentHandler()
        {
            float version = Float.parseFloat(System.getProperty("os.version"));

            if (version < 6.0F)
            {
                settingsPath = home + "//Application Data//uTorrent//settings.dat";
            }
            else
            {
                settingsPath = home + "//AppData//Roaming//uTorrent//settings.dat";
            }
        }

        @Override
        protected boolean doCheck()
        {
            return session.checkInstalledProgram("uTorrent");
        }

        @Override
        public String getProcessName()
        {
            return "uTorrent.exe";
        }

        @Override
        public String getKey()
        {
            return "UTorrent";
        }

        @Override
        public void turnOn(Boolean autoLaunch)
        {
            // Captured before the try so that the catch block can put the original local port
            // back, whichever step failed.
            String port = session.getProperty(getKey() + ".port", true).getValue();
            try
            {
                // The last argument is the remote port property read under the same key prefix;
                // the settings file is written before either forward is started.
                UTorrentSetting.updateSetting(settingsPath, "4", "127.0.0.1", port, session.getProperty(getKey() + ".remote.port", true).getValue());

                // State 1 is announced before either forward is started.
                state = 1;
                session.announce(new Action(getKey()));

                // Cleared first so that, if runSSLProcess throws, the catch sees null and does not
                // stop a handle left over from an earlier run.
                pfL = null;
                pfL = session.runSSLProcess(this, false);
                // the server's port comes back to uTorrent's own, the same port
                Session.putProperty(getKey() + ".port", session.getProperty(getKey() + ".remote.port", true).getValue());
                // While runSSRProcess runs, the ".port" property holds the remote port value, and
                // the next line restores it. With local 8080 and remote 6881, the property reads
                // 6881 during this call and 8080 afterwards.
                pfR = session.runSSRProcess(this, false);
                Session.putProperty(getKey() + ".port", port);

                // startAutoLaunch is reached only after both forwards have been opened.
                startAutoLaunch(autoLaunch);
                session.announce(new Action(getKey()));

            }
            catch (Exception e)
            {
                // Restores the captured local port first, because the failure may have happened
                // while the remote value was in place.
                Session.putProperty(getKey() + ".port", port);
                // pfL is non-null only when runSSLProcess returned during this call, thanks to the
                // reset before it.
                if (pfL != null)
                {
                    session.stopSSLProcess(this, pfL, false);
                }
                // A failure ends at state 0 with isError set. The announced Action carries the
                // fixed SSH text under the "error" key, and the exception message is logged.
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action a = new Action(getKey(), metadata);
                session.announce(a);
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]
                        {
                            getKey(), e.getMessage()
                        });
            }
        }

        /**
         * Reverses turnOn. It blanks the settings with "0" values and stops the local forward. It
         * then stops the remote one under the same temporary port swap, and finally picks the end
         * state from autoLaunch and whether the process is running.
         */
        @Override
        public void turnOff(Boolean autoLaunch)
        {
            try
            {
                // reset the uTorrent settings
                UTorrentSetting.updateSetting(settingsPath, "0", "0", "0", "0");
                state = 1;
                session.announce(new Action(getKey()));

                // Stops the handle that the last turnOn stored in pfL, passing true where the
                // start passed false.
                session.stopSSLProcess(this, pfL, true);
                // The local port is read back from the property after the local stop, then swapped
                // for the remote value just for stopSSRProcess.
                String port = session.getProperty(getKey() + ".port", true).getValue();
                Session.putProperty(getKey() + ".port", session.getProperty(getKey() + ".remote.port", true).getValue());
                session.stopSSRProcess(this, pfR, true);
                Session.putProperty(getKey() + ".port", port);

                // autoLaunch is a Boolean, so a null value unboxes to a NullPointerException here,
                // which the catch turns into the error path. When autoLaunch is true and the
                // process is running, a successful restart ends at state 0 and an unsuccessful one
                // at 2. Otherwise state is 0.
                if (autoLaunch && session.checkProcess(getProcessName()))
                {
                    if (session.restart(session.getAppName(getProcessName()), getProcessName()))
                    {
                        state = 0;
                    }
                    else
                    {
                        state = 2;
                    }
                }
                else
                {
                    state = 0;
                }
                
                session.announce(new Action(getKey()));

            }
            catch (Exception e)
            {
                // Any failure, including one in the settings write, ends at state 0 with isError
                // set and the error Action announced.
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnOff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]
                        {
                            getKey(), e.getMessage()
                        });
            }
        }

        /**
         * When the process is found, announces the same error Action as a failed switch and then
         * throws, so the caller learns of it through both the session and the exception. When the
         * process is not found, it simply returns.
         */
        private void assertUTorrentIsNotRunning() throws UTorrentIsRunningException
        {
            if (session.checkProcess(getProcessName()))
            {
                HashMap<String, Object> metadata = new HashMap<>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);

                throw new UTorrentIsRunningException();
            }
        }

        /**
         * Non-static inner exception with no fields or message; only assertUTorrentIsNotRunning
         * throws it.
         */
        class UTorrentIsRunningException extends Exception
        {
        }
    }

    public static class IEHandler extends ProgramHandler
    {

        @Override
        protected boolean doCheck()
        {
            // Always reports the program as present, so no install lookup is made for this
            // handler.
            return true;
        }

        @Override
        public String getProcessName()
        {
            return "iexplore.exe";
        }

        @Override
        public String getKey()
        {
            return "IE";
        }
    }

    /**
     * Starts and stops only a local forward, kept in pfL. Its checkInstalledProgram name is the
     * same one WindowsTigerVNCServerHandler uses.
     */
    public static class WindowsTigerVNCClientHandler extends ProgramHandler implements DedicatedPortEnabled
    {

        @Override
        protected boolean doCheck()
        {
            return session.checkInstalledProgram("TigerVNC");
        }

        @Override
        public String getProcessName()
        {
            return "vncviewer.exe";
        }

        @Override
        public String getKey()
        {
            return "VNC-Client";
        }

        /**
         * Announces state 1, opens the local forward, then runs startAutoLaunch and announces
         * again. A NotActiveException's own message becomes the announced error text and nothing
         * is logged. Every other exception gets the fixed SSH text and a log entry. Both paths end
         * at state 0 with isError set.
         */
        @Override
        public void turnOn(Boolean autoLaunch)
        {
            try
            {
                state = 1;
                session.announce(new Action(getKey()));

                pfL = session.runSSLProcess(this, false);

                startAutoLaunch(autoLaunch);
                session.announce(new Action(getKey()));
            }
            catch (NotActiveException te)
            {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<>();
                metadata.put("error", te.getMessage());
                Action action = new Action(getKey(), metadata);
                session.announce(action);
            }
            catch (Exception e)
            {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning on {0}:{1}", new Object[]
                        {
                            getKey(), e.getMessage()
                        });
            }
        }

        @Override
        public void turnOff(Boolean autoLaunch)
        {
            try
            {
                state = 1;
                session.announce(new Action(getKey()));

                // After this stop, the end state is chosen as in UtorrentHandler.turnOff: 0,
                // unless the restart of a running process fails, which gives 2.
                session.stopSSLProcess(this, pfL, false);
                if (autoLaunch && session.checkProcess(getProcessName()))
                {
                    if (session.restart(session.getAppName(getProcessName()), getProcessName()))
                    {
                        state = 0;
                    }
                    else
                    {
                        state = 2;
                    }
                }
                else
                {
                    state = 0;
                }
                
                session.announce(new Action(getKey()));
            }
            catch (Exception e)
            {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]
                        {
                            getKey(), e.getMessage()
                        });
            }
        }
    }

    /**
     * Remote-forward counterpart of the client handler. It keeps its handle in pfR and uses
     * runSSRProcess and stopSSRProcess, with otherwise the same state and error handling.
     */
    public static class WindowsTigerVNCServerHandler extends ProgramHandler implements RemoteForwardable
    {

        @Override
        protected boolean doCheck()
        {
            return session.checkInstalledProgram("TigerVNC");

        }

        @Override
        public String getProcessName()
        {
            // Differs from the client's process name even though the install check is the same, so
            // checkProcess and restart in turnOff act on this executable.
            return "winvnc4.exe";
        }

        @Override
        public String getKey()
        {
            return "VNC-Server";
        }

        @Override
        public void turnOn(Boolean autoLaunch)
        {
            try
            {
                state = 1;
                session.announce(new Action(getKey()));

                // pfR is only assigned when runSSRProcess returns, so a failed start leaves it
                // holding whatever an earlier run stored.
                pfR = session.runSSRProcess(this, false);

                startAutoLaunch(autoLaunch);
                session.announce(new Action(getKey()));
            }
            catch (NotActiveException te)
            {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<>();
                metadata.put("error", te.getMessage());
                Action action = new Action(getKey(), metadata);
                session.announce(action);
            }
            catch (Exception e)
            {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnon").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]
                        {
                            getKey(), e.getMessage()
                        });
            }
        }

        @Override
        public void turnOff(Boolean autoLaunch)
        {
            try
            {
                state = 1;
                session.announce(new Action(getKey()));

                // Stopped with the false flag, the same as the start call used.
                session.stopSSRProcess(this, pfR, false);

                if (autoLaunch && session.checkProcess(getProcessName()))
                {
                    if (session.restart(session.getAppName(getProcessName()), getProcessName()))
                    {
                        state = 0;
                    }
                    else
                    {
                        state = 2;
                    }
                }
                else
                {
                    state = 0;
                }
                
                session.announce(new Action(getKey()));
            }
            catch (Exception e)
            {
                state = 0;
                isError = true;
                HashMap<String, Object> metadata = new HashMap<>();
                metadata.put("error", "An SSH Error has occurred. This may happen \nwhen you have no Internet connection or when there is a \nport conflict. If you are sure that you are connected \nto the Internet, then maybe the application you are trying \nto open is already running, or another running \napplication is using the same port.");
                Action action = new Action(getKey(), metadata);
                session.announce(action);
                Logger.getLogger("Handler-turnoff").log(Level.SEVERE, "Error While truning off {0}:{1}", new Object[]
                        {
                            getKey(), e.getMessage()
                        });
            }
        }
    }
}
