package com.talnotro.hushtunnel;

import com.talnotro.View;
import com.talnotro.hushtunnel.util.Persistance;
import com.jcraft.jsch.JSchException;

import java.io.NotActiveException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.SynchronousQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class Session {

    protected HashMap<String, String> sessionState = new HashMap<>();

    private static Properties defaultSettings = new Properties();


    protected static Properties userSettings = new Properties();

    private static Properties installedApps = new Properties();

    protected HashMap<String, Integer> openPorts = new HashMap<>();
    protected HashMap<String, PortForwarding> sshWorkers = new HashMap<>();
    protected List<SynchronousQueue<Action>> announceQueues = new ArrayList<>();
    public String pacUrl;
    public Integer pacPort;
    protected ProgramHandler[] handlersCheckList;
    protected TreeMap<String, ProgramHandler> programHandlersMap;
    protected DesEncrypter encrypter;

    public static void updateUsage(Double bandwidth) {

        putProperty("bandwidth.used", bandwidth.toString());
        View.updateUsage(bandwidth);
    }

    public DesEncrypter getEncrypter() {
        return encrypter;
    }

    public class DesEncrypter implements Serializable {

        private static final long serialVersionUID = 1L;
        private SecretKey aesKey;
        // the key of passwords saved in DES before, read and never written
        private SecretKey desKey;

        private byte[] iv = new byte[]{(byte) 0xB9, (byte) 0x9A, (byte) 0xD8, 0x32, 0x5A, 0x15, (byte) 0xF3, 0x03};
        public final static String DEFAULT_ENCODING = "UTF-8";

        private DesEncrypter(SecretKey aesKey, SecretKey desKey) {
            this.aesKey = aesKey;
            this.desKey = desKey;
        }

        public String encrypt(String str) {
            try {
                byte[] gcmIv = new byte[12];
                new SecureRandom().nextBytes(gcmIv);

                javax.crypto.Cipher ecipher = javax.crypto.Cipher
                        .getInstance("AES/GCM/NoPadding");
                ecipher.init(javax.crypto.Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, gcmIv));

                byte[] password = str.getBytes();
                byte[] encrypted = ArrayUtils.addAll(gcmIv, ecipher.doFinal(password));

                return new String(Base64.encodeBase64(encrypted));

            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        }

        public String decrypt(String str) {
            try {
                byte[] password = Base64.decodeBase64(str);
                try {
                    javax.crypto.Cipher gcipher = javax.crypto.Cipher
                            .getInstance("AES/GCM/NoPadding");
                    gcipher.init(javax.crypto.Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, password, 0, 12));
                    return new String(gcipher.doFinal(password, 12, password.length - 12));
                } catch (Exception ex) {
                    if (desKey == null) {
                        throw ex;
                    }
                }

                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                javax.crypto.Cipher dcipher = javax.crypto.Cipher
                        .getInstance("DES/CBC/PKCS5Padding");
                dcipher.init(javax.crypto.Cipher.DECRYPT_MODE, desKey, ivSpec);

                byte[] decrypted = new byte[dcipher.getOutputSize(password.length)];
                int dec_len = dcipher.update(password, 0, password.length, decrypted, 0);
                dec_len += dcipher.doFinal(decrypted, dec_len);

                return new String(decrypted, 0, dec_len);

            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }

        }

    }

    public class Property {

        private String value;
        private boolean isDefault;

        public Property(String value, boolean isDefault) {

            this.value = value;
            this.isDefault = isDefault;

        }

        public String getValue() {
            return value;
        }

        public boolean isDefault() {
            return isDefault;
        }
    }

    /**
     * @param type Class on which you want to search for handlers
     */
    public void createHandlers(Class type) {

        Class[] handlerClasses = type.getClasses();
        List<Class> handlers = new ArrayList<Class>(Arrays.asList(handlerClasses));

        Collections.sort(handlers, new Comparator<Object>() {

            @Override
            public int compare(Object t, Object t1) {

                String name1 = ((Class) t).getSimpleName();
                String name2 = ((Class) t1).getSimpleName();

                return name1.compareTo(name2);
            }
        });

        handlersCheckList = new ProgramHandler[handlerClasses.length + 1];

        for (int i = 0; i < handlers.size(); i++) {

            try {
                handlersCheckList[i] = (ProgramHandler) handlers.get(i).newInstance();
            } catch (InstantiationException e) {
                Logger.getLogger("Session-createHandlers").log(Level.SEVERE, "Error while Creating Program Handler {0} : {1}", new Object[]{handlers.get(i).getSimpleName(), e.getMessage()});
            } catch (IllegalAccessException e) {
                Logger.getLogger("Session-createHandlers").log(Level.SEVERE, "Error while Creating Program Handler {0} : {1}", new Object[]{handlers.get(i).getSimpleName(), e.getMessage()});
            }
        }

        //Creating Generic Application Class
        handlersCheckList[handlersCheckList.length - 1] = new GenericProgramHandler();

    }

    /**
     * Update auto proxy configuration with the current configuration
     */
    public abstract boolean setAutoProxyConfig(boolean enabled);

    /**
     * Loads user settings and decrypts the stored password
     */
    public void loadUserSettings() {

        userSettings = Persistance.loadProperties(".hushtunnel//htrc");
        String password = userSettings.getProperty("password", null);
        password = encrypter.decrypt(password);
        if (!password.isEmpty()) {
            userSettings.put("password", StringUtils.join(new String[]{password, " "}).trim());
        }

        defaultSettings = Persistance.loadDefaultProperties();

    }

    public Property getProperty(String key, boolean getUserSettings) {

        String value = null;
        boolean isDefault = false;
        if (getUserSettings) {
            value = userSettings.getProperty(key, null);
        }
        String defaultValue = defaultSettings.getProperty(key);

        if (value == null || value.isEmpty() || value.equals(defaultValue)) {

            value = defaultValue;
            isDefault = true;
        }

        return new Property(value, isDefault);
    }

    /*
     * Put user settings in properties instances
     */
    public static void putProperty(Object key, Object value) {

        String defaultSetting = defaultSettings.getProperty(key.toString());
        if (value != null && defaultSetting != null && value.equals(defaultSetting)) {
            userSettings.remove(key);
        } else {
            userSettings.put(key, value);
        }

    }

    /**
     * Saves user settings to the disk with the password encrypted
     */
    public void saveUserSettings() {


        String password = userSettings.getProperty("password", null);
        password = encrypter.encrypt(password);
        if (!password.isEmpty()) {
            userSettings.put("password", password);
        }

        Persistance.saveProperties(userSettings, "User Settings", ".hushtunnel//htrc");


        password = encrypter.decrypt(password);
        if (!password.isEmpty()) {
            userSettings.put("password", password);
        }
    }

    public void loadSavedState() {
        Properties loadedObject = Persistance.loadProperties(".hushtunnel//htst");
        sessionState = new HashMap<>();
        if (loadedObject != null) {

            for (Object key : loadedObject.keySet()) {
                sessionState.put(key.toString(), loadedObject.getProperty(key.toString()));
            }
        }
    }

    public void saveState() {
        sessionState.remove("StrictHostKeyChecking.pybass");
        sessionState.remove("StrictHostKeyChecking.error");
        Persistance.save(sessionState, ".hushtunnel//htst");
    }

    public PortForwardingL runSSLProcess(ProgramHandler handler, boolean isPAC) throws JSchException, NotActiveException {

        int port = Integer.parseInt(getProperty("server.port", true).getValue());
        String portstr = getProperty(handler.getKey() + ".port", true).getValue().toLowerCase();
        Boolean socksEnabled = false;
        if (portstr.contains("s")) {
            socksEnabled = true;
            portstr = StringUtils.remove(portstr, "s");
        }

        int lport = Integer.parseInt(portstr);
        String lhost = getProperty("local.ip", true).getValue();
        int rport = Integer.parseInt(defaultSettings.getProperty(handler.getKey() + ".port"));

        if (handler instanceof DedicatedPortEnabled) {

            rport = Integer.parseInt(getProperty("VNC-Server.remote.port", true).getValue());
        }

        String user = getProperty("username", true).getValue();
        String rhost = getProperty("server.ip", true).getValue();
        String password = getProperty("password", true).getValue();

        String bypassCheck = getProperty("StrictHostKeyChecking.pybass", true).getValue();
        Cipher cipher = Cipher.getByName(getProperty("cipher", true).getValue());
        Integer portCount = openPorts.get(lport + "");
        PortForwardingL pfL;
        if (portCount == null) {
            Double initialUsedBandWidth = Double.valueOf(getProperty("bandwidth.used", true).getValue());
            portCount = 1;
            pfL = new PortForwardingL(port, lport, lhost, rport, user, rhost, password, bypassCheck, initialUsedBandWidth, cipher);
            sshWorkers.put(lport + "", pfL);
            pfL.connect(handler instanceof DynamicForwardingAble || socksEnabled);
        } else {

            PortForwarding portForwarding = sshWorkers.get(lport + "");
            if (!(portForwarding instanceof PortForwardingL)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {

                    ex.printStackTrace();
                }
                throw new NotActiveException("Client and server application cannot be launched on the same computer.\nDid you mean to launch this process on the remote computer instead?");
            }

            portCount = portCount + 1;
            pfL = (PortForwardingL) sshWorkers.get(lport + "");
        }

        openPorts.put(lport + "", portCount);
        if (isPAC) {
            setAutoProxyConfig(sshWorkers.size() > 0);
        }

        Logger.getLogger("Session-runSSLProcess").log(Level.INFO, "{0}: {1} : {2}", new Object[]{handler.getKey(), lport, portCount});
        return pfL;
    }

    public PortForwardingR runSSRProcess(ProgramHandler handler, boolean isPAC) throws JSchException, NotActiveException {

        int port = Integer.parseInt(getProperty("server.port", true).getValue());
        int lport = Integer.parseInt(getProperty(handler.getKey() + ".port", true).getValue());
        int rport = Integer.parseInt(getProperty(handler.getKey() + ".remote.port", true).getValue());
        String user = getProperty("username", true).getValue();
        String rhost = getProperty("server.ip", true).getValue();
        String password = getProperty("password", true).getValue();
        String bypassCheck = getProperty("StrictHostKeyChecking.pybass", true).getValue();
        Cipher cipher = Cipher.getByName(getProperty("cipher", true).getValue());

        Integer portCount = openPorts.get(lport + "");

        PortForwardingR pfR;

        if (portCount == null) {
            Double initialUsedBandWidth = Double.valueOf(getProperty("bandwidth.used", true).getValue());
            portCount = 1;
            pfR = new PortForwardingR(port, lport, rport, user, rhost, password, bypassCheck, initialUsedBandWidth, cipher);
            sshWorkers.put(lport + "", pfR);
            pfR.connect();
        } else {

            PortForwarding portForwarding = sshWorkers.get(lport + "");
            if (!(portForwarding instanceof PortForwardingR)) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {

                    ex.printStackTrace();
                }
                throw new NotActiveException("Client and server application cannot be launched on the same computer.\n Did you mean to launch this process on the remote computer instead?");
            }

            portCount = portCount + 1;
            pfR = (PortForwardingR) sshWorkers.get(lport + "");
        }

        openPorts.put(lport + "", portCount);
        if (isPAC) {
            setAutoProxyConfig(sshWorkers.size() > 0);
        }
        Logger.getLogger("Session-runSSRProcess").log(Level.INFO, " {0} : {1}", new Object[]{lport, portCount});
        return pfR;
    }

    public void stopSSLProcess(ProgramHandler handler, PortForwardingL pfL, boolean isPAC) {


        String port = getProperty(handler.getKey() + ".port", true).getValue().toLowerCase();

        if (port.contains("s")) {
            port = StringUtils.remove(port, "s");
        }

        if (!port.isEmpty()) {
            int lport = Integer.valueOf(port);
            Integer portCount = openPorts.get("" + lport);
            if (portCount == null) {
                return;
            }

            if (portCount == 1) {
                pfL.disconnect();
                portCount = null;
                sshWorkers.remove("" + lport);
            } else {
                portCount = portCount - 1;
            }

            openPorts.put(lport + "", portCount);
            if (isPAC) {
                setAutoProxyConfig(sshWorkers.size() > 0);
            }
        }
    }


    public void stopSSRProcess(ProgramHandler handler, PortForwardingR pfR, boolean isPAC) {

        String port = getProperty(handler.getKey() + ".port", true).getValue();
        if (!port.isEmpty()) {
            int lport = Integer.valueOf(port);
            Integer portCount = openPorts.get("" + lport);
            if (portCount == null) {
                return;
            }

            if (portCount == 1) {
                pfR.disconnect();
                portCount = null;
                sshWorkers.remove("" + lport);
            } else {
                portCount = portCount - 1;
            }

            openPorts.put(lport + "", portCount);
            if (isPAC) {
                setAutoProxyConfig(sshWorkers.size() > 0);
            }
        }
    }

    public Map<String, ProgramHandler> getProgramHandlers() {

        return programHandlersMap;
    }

    public void loadProgramHandlers() {
        programHandlersMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String string1, String string2) {

                if (string1.equalsIgnoreCase(string2)) {
                    return 0;
                } else if (string1.equalsIgnoreCase("Generic-Application")) {
                    return 1;
                } else if (string2.equals("Generic-Application")) {
                    return -1;
                }
                return string1.compareToIgnoreCase(string2);
            }

        });

        for (ProgramHandler handler : handlersCheckList) {
            programHandlersMap.put(handler.getKey(), handler);
            handler.setSession(this);
            handler.check();
        }

    }

    public String getPacUrl() {
        return pacUrl;
    }

    public void setPacUrl(String pacUrl) {
        this.pacUrl = pacUrl;
    }

    public void setPacPort(Integer pacPort) {
        this.pacPort = pacPort;
    }

    public Integer getPacPort() {
        return pacPort;
    }

    public abstract boolean checkProcess(String processName);

    public boolean checkProcess(ProgramHandler handler) {

        return checkProcess(handler.getProcessName());
    }

    public abstract boolean checkInstalledProgram(String programName);


    /**
     * Sends the action to every registered listener queue
     *
     * @param action Action that is to be received by the listeners
     */
    public void announce(Action action) {
        for (SynchronousQueue<Action> queue : announceQueues) {
            try {
                queue.put(action);
            } catch (InterruptedException e) {
                Logger.getLogger("Session-announce").warning(e.getMessage());
            }
        }
    }


    public void addListener(SynchronousQueue<Action> queue) {
        announceQueues.add(queue);
    }

    public abstract Boolean kill(String processName);

    public abstract Boolean start(String appName, String processName);

    public String getAppName(String processName) {
        if (installedApps.get(processName) == null) {
            reloadInstalledApps();
        }
        return installedApps.getProperty(processName);
    }

    private void reloadInstalledApps() {

        installedApps = Persistance.loadProperties(".hushtunnel/installed_programmes");
    }

    void getEncryptionKey() {

        Object saved = Persistance.load(".hushtunnel/key");
        // the AES key, and the DES key of a password saved before it
        SecretKey[] keys = saved instanceof SecretKey[] ? (SecretKey[]) saved : new SecretKey[]{null, (SecretKey) saved};
        if (keys[0] == null) {

            try {
                KeyGenerator keygenerator = KeyGenerator.getInstance("AES");
                keys[0] = keygenerator.generateKey();
            } catch (NoSuchAlgorithmException ex) {

                ex.printStackTrace();
            }
        }

        encrypter = new DesEncrypter(keys[0], keys[1]);
        Persistance.save(keys, ".hushtunnel/key");
    }


    public Properties getDefaultSettings() {
        return defaultSettings;
    }

    public HashMap<String, String> getSessionState() {
        return sessionState;
    }

    public void checkOpenConnections() {
        for (ProgramHandler handler : programHandlersMap.values()) {

            if (handler.isSwitchedOn() && !handler.isConnected()) {
                handler.turnOff(false);
                handler.turnOn(false);
            }
        }
    }

    public Boolean restart(String appName, String processName) {
        return false;
    }

}
