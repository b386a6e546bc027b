package com.talnotro;

import java.util.HashMap;
import java.util.Map;

public class R {
	
	static Map<String, String> strings = new HashMap<String, String>();
	
	static {
		strings.put("Chrome", "Chrome");
		strings.put("Chromium", "Chromium");
		strings.put("Firefox", "Firefox");
		strings.put("Thunderbird", "Thunderbird");
		strings.put("Opera", "Opera");
		strings.put("Safari", "Safari");
		strings.put("IE", "Internet Explorer");
		strings.put("UTorrent", "uTorrent");
		strings.put("Outlook", "Outlook Express");
		strings.put("Generic-Application", "Custom Program");
		strings.put("sslToggleButton.true", "Turn On");
		strings.put("sslToggleButton.false", "Turn Off");
		strings.put("sslAllToggleButton.false", "Turn All Off");
		strings.put("sslAllToggleButton.true", "Turn All On");
		strings.put("programs.select", "Select a program...");
	}
}
