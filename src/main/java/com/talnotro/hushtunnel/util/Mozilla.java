package com.talnotro.hushtunnel.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile.Section;

/**
 * The user_pref lines of a Mozilla program's profiles (prefs.js), found
 * through its profiles.ini in a folder under the user's home.
 */
public class Mozilla {

	private static final Pattern PREF = Pattern.compile("user_pref\\(\"([^\"]+)\"");

	private final String folder;
	private final String otherFolder;

	public Mozilla(String folder) {
		this(folder, null);
	}

	/**
	 * @param otherFolder where the profiles are looked for when folder has no profiles.ini
	 */
	public Mozilla(String folder, String otherFolder) {
		this.folder = folder;
		this.otherFolder = otherFolder;
	}

	/**
	 * Writes the given user_pref lines into each profile, replacing the lines of the same prefs.
	 */
	public void addFunction(String prefs) throws InvalidFileFormatException, IOException {
		for (File prefsFile : getPrefsFiles()) {
			List<String> lines = readWithout(prefsFile, prefNames(prefs));
			for (String line : prefs.split("\n")) {
				lines.add(line);
			}
			Files.write(prefsFile.toPath(), lines);
		}
	}

	/**
	 * Removes the lines of the prefs that the given user_pref lines name.
	 */
	public void removeFunction(String prefs) throws InvalidFileFormatException, IOException {
		for (File prefsFile : getPrefsFiles()) {
			if (prefsFile.exists()) {
				Files.write(prefsFile.toPath(), readWithout(prefsFile, prefNames(prefs)));
			}
		}
	}

	private static Set<String> prefNames(String prefs) {
		Set<String> names = new HashSet<String>();
		Matcher matcher = PREF.matcher(prefs);
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}

	private static List<String> readWithout(File prefsFile, Set<String> names) throws IOException {
		List<String> lines = new ArrayList<String>();
		if (prefsFile.exists()) {
			for (String line : Files.readAllLines(prefsFile.toPath())) {
				Matcher matcher = PREF.matcher(line);
				if (!matcher.find() || !names.contains(matcher.group(1))) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	private List<File> getPrefsFiles() throws InvalidFileFormatException, IOException {
		File directory = new File(System.getProperty("user.home"), folder);
		if (!new File(directory, "profiles.ini").exists() && otherFolder != null) {
			directory = new File(System.getProperty("user.home"), otherFolder);
		}
		Ini ini = new Ini(new File(directory, "profiles.ini"));
		List<File> files = new ArrayList<File>();
		for (Section section : ini.values()) {
			String path = section.get("Path");
			if (section.getName().startsWith("Profile") && path != null) {
				File profile = "1".equals(section.get("IsRelative")) ? new File(directory, path) : new File(path);
				files.add(new File(profile, "prefs.js"));
			}
		}
		return files;
	}
}
