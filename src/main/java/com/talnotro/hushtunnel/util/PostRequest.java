package com.talnotro.hushtunnel.util;

import argo.jdom.JdomParser;
import argo.jdom.JsonRootNode;
import argo.saj.InvalidSyntaxException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Asks the account service for the account's usage.
 */
public class PostRequest {

	/**
	 * POSTs the credentials to the "account.url" setting and parses its JSON answer.
	 *
	 * @throws IOException when the service refuses them or cannot be reached
	 */
	public static JsonRootNode postRequest(String username, String password) throws IOException, InvalidSyntaxException {
		Properties settings = Persistance.loadDefaultProperties();
		settings.putAll(Persistance.loadProperties(".hushtunnel/htrc"));
		HttpURLConnection connection = (HttpURLConnection) new URL(settings.getProperty("account.url")).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		String body = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			return new JdomParser().parse(in);
		}
	}
}
