package com.talnotro.hushtunnel;

import com.jcraft.jsch.JSchException;

import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public abstract class ProgramHandler {

    protected final static Logger logger = Logger.getLogger(ProgramHandler.class.getName());
    protected Session session;
    protected int rport;
    protected boolean available;
    protected PortForwardingL pfL;
    protected PortForwardingR pfR;
    protected int state = 0;
    protected boolean isError = false;
    protected String displayName;
    protected String appName;

    public boolean check() {
        available = doCheck();
        return available;
    }

    protected abstract boolean doCheck();

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public abstract String getKey();

    public String createAutoProxyExpression() {
        String result = "DIRECT";

        if (isAvailable() && isSwitchedOn()) {

            String port = session.getProperty(getKey() + ".port", true).getValue();
            boolean socksEnabled = port.toLowerCase().contains("s");
            port = StringUtils.remove(port.toLowerCase(), "s");
            String lhost = session.getProperty("local.ip", true).getValue();
            if (this instanceof DynamicForwardingAble || socksEnabled)
                result = String.format("SOCKS5 %s:%s;", lhost, port);
            else
                result = String.format("PROXY %s:%s; SOCKS5 %s:%s", lhost, port, lhost, port);

            if (state < 3) {
                state = 3;
                session.announce(new Action(getKey()));
            }
        }
        return result;
    }

    public boolean isSwitchedOn() {

        if (state >= 2)
            return true;

        return false;
    }

    public void turnOn(Boolean autoLaunch) {
        try {
            state = 1;
            session.announce(new Action(getKey()));
            if (this instanceof RemoteForwardable)
                pfR = session.runSSRProcess(this, true);
            else
                pfL = session.runSSLProcess(this, true);

            PACServer.latestAgent = displayName;
            PACServer.updateTime = new Date().getTime();
            startAutoLaunch(autoLaunch);
            isError = false;
            session.announce(new Action(getKey()));
        } catch (JSchException sche) {
            state = 0;
            isError = true;

            HashMap<String, Object> metadata = new HashMap<>();
            if (sche.getMessage().equalsIgnoreCase("Auth fail")) {
                metadata.put("error", "Invalid Username/Password");
            } else {
                metadata.put("error", sche.getMessage());
            }
            Action action = new Action(getKey(), metadata);
            session.announce(action);
            logger.log(Level.SEVERE, "SSH error occured.", sche);
        } catch (Exception e) {
            state = 0;
            isError = true;
            HashMap<String, Object> metadata = new HashMap<>();
            if(session.getProperty(getKey()+".port", true).getValue().isEmpty()){
                metadata.put("error", "Please Specify port number");
            } else {
                metadata.put("error", e.getMessage());
            }
            Action action = new Action(getKey(), metadata);
            session.announce(action);
            logger.log(Level.SEVERE, "SSH error occured.", e);
        }
    }

    public abstract String getProcessName();

    public void turnOff(Boolean autoLaunch) {
        try {
            state = 1;
            session.announce(new Action(getKey()));
            if (this instanceof RemoteForwardable)
                session.stopSSRProcess(this, pfR, true);
            else
                session.stopSSLProcess(this, pfL, true);

            state = 0;
            if (autoLaunch && session.checkProcess(getProcessName())) {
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
            HashMap<String, Object> metadata = new HashMap<>();
            metadata.put("error", e.getMessage());
            session.announce(new Action(getKey(), metadata));
            logger.log(Level.SEVERE, "Error While turnning off Handler. " + getKey(), e);
        }
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public String getDisplayName() {
        return displayName != null ? displayName : getKey();
    }


    @Override
    public String toString() {
        return displayName != null ? displayName : getKey();
    }


    public String getPort() {
        return session.getProperty(getKey() + ".port", true).getValue();
    }


    public void setPort(String port) {
        Session.putProperty(getKey() + ".port", port);
    }

    public int getState() {
        return state;
    }

    public boolean isError() {
        return isError;
    }

    public Boolean isConnected() {
        return (this instanceof RemoteForwardable ? pfR : pfL).isConnected();
    }

    public Boolean shutdown() {
        return session.kill(getProcessName());
    }

    public Boolean start() {
        return session.start(session.getAppName(getProcessName()), getProcessName());
    }

    protected void startAutoLaunch(Boolean autoLaunch) {

        if (autoLaunch) {
            state = 3;
            if (session.checkProcess(getProcessName())) {
                if (session.restart(session.getAppName(getProcessName()), getProcessName())) {
                    state = 3;
                } else {
                    state = 2;
                }
            } else {
                if (start()) {
                    state = 3;
                } else {
                    state = 2;
                }
            }
        } else {
            if (session.checkProcess(getProcessName())) {
                state = 2;
            } else {
                state = 3;
            }
        }
    }
}
