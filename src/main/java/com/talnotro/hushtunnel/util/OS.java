package com.talnotro.hushtunnel.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OS {

	private static final Logger logger = Logger.getLogger("OS");

	/**
	 * Runs a command.
	 *
	 * @param waitFor wait for the command to end and read its output
	 * @return the lines it printed; none when it fails or prints nothing
	 */
	public static String[] call(String[] command, boolean waitFor) {
		File output = null;
		try {
			output = File.createTempFile("hushtunnel", ".out");
			Process process = new ProcessBuilder(command).redirectOutput(output)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			if (waitFor && process.waitFor() == 0) {
				List<String> lines = Files.readAllLines(output.toPath());
				return lines.toArray(new String[lines.size()]);
			}
		} catch (IOException | InterruptedException ex) {
			logger.log(Level.WARNING, "Cannot run " + String.join(" ", command), ex);
		} finally {
			if (output != null) {
				output.delete();
			}
		}
		return new String[0];
	}

	/**
	 * @return the name of this system in the download page's address
	 */
	public static String getSimpleName() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("windows")) {
			return "windows";
		} else if (osName.contains("mac")) {
			return "mac";
		} else if (osName.contains("sunos")) {
			return "solaris";
		}
		return "linux";
	}

	/**
	 * Runs a script as root through sudo, the password given on its standard input.
	 */
	public static void executeMacSudoScript(String script, String password) throws IOException {
		sudo(password, "/bin/bash", script);
	}

	public static void reboot(String password) throws IOException {
		sudo(password, "/sbin/shutdown", "-r", "now");
	}

	private static void sudo(String password, String... command) throws IOException {
		String[] sudo = new String[command.length + 3];
		sudo[0] = "sudo";
		sudo[1] = "-S";
		sudo[2] = "--";
		System.arraycopy(command, 0, sudo, 3, command.length);
		Process process = new ProcessBuilder(sudo).inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write((password + "\n").getBytes());
		}
		try {
			if (process.waitFor() != 0) {
				throw new IOException(String.join(" ", command) + " failed");
			}
		} catch (InterruptedException ex) {
			throw new IOException(ex);
		}
	}
}
