package com.talnotro.hushtunnel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Files of the program under the user's home.
 */
public class Persistance {

	private static final Logger logger = Logger.getLogger("Persistance");

	private static File file(String path) {
		return new File(System.getProperty("user.home"), path);
	}

	public static Properties loadProperties(String path) {
		Properties properties = new Properties();
		File file = file(path);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException ex) {
				logger.log(Level.WARNING, "Cannot read " + file, ex);
			}
		}
		return properties;
	}

	public static void saveProperties(Properties properties, String comment, String path) {
		File file = file(path);
		File written = new File(file.getPath() + ".new");
		file.getParentFile().mkdirs();
		// written aside and moved in place, so that a reader never finds the file half written
		try (OutputStream out = new FileOutputStream(written)) {
			properties.store(out, comment);
			out.close();
			Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Cannot write " + file, ex);
		}
	}

	/**
	 * Saves a Map as properties, anything else as a serialized object.
	 */
	public static void save(Object object, String path) {
		if (object instanceof Map) {
			Properties properties = new Properties();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				if (entry.getValue() != null) {
					properties.put(entry.getKey().toString(), entry.getValue().toString());
				}
			}
			saveProperties(properties, null, path);
			return;
		}
		File file = file(path);
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// a key: for the user's eyes alone
			file.setReadable(false, false);
			file.setReadable(true, true);
			out.writeObject(object);
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Cannot write " + file, ex);
		}
	}

	/**
	 * @return the object saved at path, or null when there is none
	 */
	public static Object load(String path) {
		File file = file(path);
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException ex) {
			logger.log(Level.WARNING, "Cannot read " + file, ex);
			return null;
		}
	}

	public static Properties loadDefaultProperties() {
		Properties properties = new Properties();
		try (InputStream in = Persistance.class.getResourceAsStream("/default.properties")) {
			properties.load(in);
		} catch (IOException ex) {
			logger.log(Level.SEVERE, "Cannot read the default settings", ex);
		}
		return properties;
	}

	/**
	 * @param path under the user's home, or absolute
	 */
	public static boolean exists(String path) {
		return (new File(path).isAbsolute() ? new File(path) : file(path)).exists();
	}
}
