package com.talnotro.hushtunnel;

public interface ProEnabled {

	/**
	 * Marker interface. Handlers implementing it
	 * turn on only for a Pro account.
	 */
}
