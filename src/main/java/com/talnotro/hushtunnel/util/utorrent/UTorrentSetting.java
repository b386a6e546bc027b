package com.talnotro.hushtunnel.util.utorrent;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * uTorrent's bencoded settings.dat.
 */
public class UTorrentSetting {

	/**
	 * Sets the proxy and the incoming port; every other setting stays as it was.
	 * With "0"s the proxy is turned off.
	 */
	public static void updateSetting(String path, String proxyType, String proxyHost, String proxyPort, String bindPort) throws IOException {
		File file = new File(path);
		// ISO-8859-1 keeps every byte of the binary values as it was
		Bencode bencode = new Bencode(StandardCharsets.ISO_8859_1);
		Map<String, Object> settings = bencode.decode(Files.readAllBytes(file.toPath()), Type.DICTIONARY);
		settings.put("proxy.type", Long.valueOf(proxyType));
		settings.put("proxy.proxy", proxyHost);
		settings.put("proxy.port", Long.valueOf(proxyPort));
		settings.put("bind_port", Long.valueOf(bindPort));
		Files.write(file.toPath(), bencode.encode(settings));
	}
}
