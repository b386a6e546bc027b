package com.talnotro.hushtunnel;

public interface RemoteForwardable {

	/**
	 * Marker interface. Handlers implementing it use remote (reverse)
	 * port forwarding instead of local port forwarding.
	 */
}
