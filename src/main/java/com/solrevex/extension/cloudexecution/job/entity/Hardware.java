package com.solrevex.extension.cloudexecution.job.entity;

/**
 * A hardware type that runs cloud jobs, with its price in credits per minute.
 */
public class Hardware {

	private String name;
	private int creditsPerMinute;
	private String hardwareDescription;

	public String getName() {
		return name;
	}

	public int getCreditsPerMinute() {
		return creditsPerMinute;
	}

	public String getHardwareDescription() {
		return hardwareDescription;
	}

}
