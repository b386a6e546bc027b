package com.talnotro.hushtunnel;

/**
 * The "Custom Program": any program the user points at its own local port.
 * There is no program to find or restart, so it is always available and
 * active once turned on.
 */
public class GenericProgramHandler extends ProgramHandler {

	@Override
	protected boolean doCheck() {
		return true;
	}

	@Override
	public String getKey() {
		return "Generic-Application";
	}

	@Override
	public String getProcessName() {
		return getKey();
	}

	@Override
	protected void startAutoLaunch(Boolean autoLaunch) {
		state = 3;
	}
}
