package com.talnotro.hushtunnel;

public interface DedicatedPortEnabled {

	/**
	 * Marker interface. Handlers implementing it
	 * forward to the account's own port on the server (VNC-Server.remote.port).
	 */
}
