package com.talnotro.hushtunnel;

public interface DynamicForwardingAble {

	/**
	 * Marker interface. Handlers implementing it
	 * use dynamic (SOCKS) port forwarding instead of a fixed remote port.
	 */
}
