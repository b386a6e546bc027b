package com.talnotro;

import static com.talnotro.TestProgram.*;
import static org.junit.Assert.*;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;
import com.talnotro.hushtunnel.ProgramHandler;
import com.talnotro.hushtunnel.util.utorrent.UTorrentSetting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProgramSettingsTest {

	private static final String OTHER_PREF = "user_pref(\"browser.startup.homepage\", \"about:blank\");";

	@BeforeClass
	public static void startProgram() throws Exception {
		profile(".mozilla/firefox");
		profile(".thunderbird");
		start("username", "alice", "password", "wonderland", "StrictHostKeyChecking.pybass", "true");
	}

	private static void profile(String folder) throws Exception {
		File directory = new File(home, folder);
		new File(directory, "abc.default").mkdirs();
		Files.writeString(new File(directory, "profiles.ini").toPath(),
				"[General]\nStartWithLastProfile=1\n\n[Profile0]\nName=default\nIsRelative=1\nPath=abc.default\n");
		Files.writeString(prefs(folder).toPath(), OTHER_PREF + "\nuser_pref(\"network.proxy.type\", 0);\n");
	}

	private static File prefs(String folder) {
		return new File(home, folder + "/abc.default/prefs.js");
	}

	private static String turn(boolean on, String key, String folder) throws Exception {
		ProgramHandler handler = handler(key);
		if (on) {
			handler.setPort(Integer.toString(freePort()));
			handler.turnOn(false);
		} else {
			handler.turnOff(false);
		}
		String prefs = Files.readString(prefs(folder).toPath());
		assertTrue("other prefs kept", prefs.contains(OTHER_PREF));
		return prefs;
	}

	@Test
	public void firefoxTurnOnWritesTheProxyPrefsAndTurnOffRemovesThem() throws Exception {
		String prefs = turn(true, "Firefox", ".mozilla/firefox");
		assertTrue(prefs.contains("user_pref(\"network.proxy.type\", 5);"));
		assertFalse("the old value is replaced", prefs.contains("user_pref(\"network.proxy.type\", 0);"));
		assertFalse(turn(false, "Firefox", ".mozilla/firefox").contains("network.proxy"));
	}

	@Test
	public void thunderbirdPrefsCarryThePortAndHostInTheirPlaces() throws Exception {
		String prefs = turn(true, "Thunderbird", ".thunderbird");
		String port = session.getProperty("Thunderbird.port", true).getValue();
		assertTrue(prefs.contains("user_pref(\"network.proxy.socks_port\", " + port + ");"));
		assertTrue(prefs.contains("user_pref(\"network.proxy.socks\", \"127.0.0.1\");"));
		assertFalse(turn(false, "Thunderbird", ".thunderbird").contains("network.proxy"));
	}

	@Test
	public void uTorrentSettingsKeepTheirOtherKeys() throws Exception {
		Bencode bencode = new Bencode(StandardCharsets.ISO_8859_1);
		Map<String, Object> settings = new TreeMap<String, Object>();
		settings.put(".fileguard", "0F1E2D3C");
		settings.put("dir_active_download", "/home/alice/Downloads");
		settings.put("cids", new String(new byte[] { 0, (byte) 0x80, (byte) 0xff, 10 }, StandardCharsets.ISO_8859_1));
		settings.put("proxy.type", 0L);
		File file = new File(home, "settings.dat");
		Files.write(file.toPath(), bencode.encode(settings));

		UTorrentSetting.updateSetting(file.getPath(), "4", "127.0.0.1", "8088", "6881");
		Map<String, Object> updated = bencode.decode(Files.readAllBytes(file.toPath()), Type.DICTIONARY);
		assertEquals(4L, updated.get("proxy.type"));
		assertEquals("127.0.0.1", updated.get("proxy.proxy"));
		assertEquals(8088L, updated.get("proxy.port"));
		assertEquals(6881L, updated.get("bind_port"));
		updated.keySet().removeAll(java.util.Arrays.asList("proxy.type", "proxy.proxy", "proxy.port", "bind_port"));
		settings.remove("proxy.type");
		assertEquals(settings, updated);

		UTorrentSetting.updateSetting(file.getPath(), "0", "0", "0", "0");
		assertEquals(0L, bencode.decode(Files.readAllBytes(file.toPath()), Type.DICTIONARY).get("proxy.type"));
	}
}
