package com.talnotro.hushtunnel.util.mozilla;

import com.talnotro.hushtunnel.util.Mozilla;

/**
 * Thunderbird's profiles, kept as Firefox keeps its own.
 */
public class Thunderbird extends Mozilla {

	public Thunderbird(String folder) {
		super(folder);
	}
}
