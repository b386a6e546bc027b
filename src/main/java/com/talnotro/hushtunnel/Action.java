package com.talnotro.hushtunnel;

import java.util.HashMap;

/**
 * What a handler announces to the session's listeners: its key, and an
 * optional map of metadata (an "error" to show).
 */
public class Action {

	private final String key;
	private final HashMap<String, Object> metaData;

	public Action(String key) {
		this(key, null);
	}

	public Action(String key, HashMap<String, Object> metaData) {
		this.key = key;
		this.metaData = metaData;
	}

	public HashMap<String, Object> getMetaData() {
		return metaData;
	}

	@Override
	public String toString() {
		return key;
	}
}
