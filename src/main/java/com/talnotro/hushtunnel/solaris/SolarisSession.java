package com.talnotro.hushtunnel.solaris;

import com.talnotro.hushtunnel.linux.LinuxSession;

/**
 * Solaris has the Unix commands and GNOME's gconftool-2 of Linux.
 */
public class SolarisSession extends LinuxSession {
}
