// Stand-in for the SolreVex Studio core: date and time zone helpers.
package com.solrevex.tools;

import java.time.ZoneId;

public enum DateTools {

	INSTANCE;

	/** The ids of all time zones, sorted. */
	public String[] getAllTimeZoneIDs() {
		return ZoneId.getAvailableZoneIds().stream().sorted().toArray(String[]::new);
	}
}
