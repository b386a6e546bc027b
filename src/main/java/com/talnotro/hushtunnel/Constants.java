package com.talnotro.hushtunnel;

public class Constants {

	/**
	 * Firefox takes the system proxy settings, which point at the PAC server.
	 */
	public static final String MOZILLA_FIREFOX_FUNCTION = "user_pref(\"network.proxy.type\", 5);\n";

	/**
	 * Thunderbird's SOCKS5 proxy; a format of (port, host).
	 */
	public static final String MOZILLA_FUNCTION = "user_pref(\"network.proxy.socks_port\", %s);\n"
			+ "user_pref(\"network.proxy.socks\", \"%s\");\n"
			+ "user_pref(\"network.proxy.socks_version\", 5);\n"
			+ "user_pref(\"network.proxy.socks_remote_dns\", true);\n"
			+ "user_pref(\"network.proxy.type\", 1);\n";
}
