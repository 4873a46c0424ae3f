package com.solrevex.extension.iot.studio.operator;

import java.time.ZonedDateTime;

/**
 * Just a wrapper around {@link ZonedDateTime#now()}.
 */
public class Calendar {
	/**
	 * Uses the system clock and the default time zone.
	 */
	public ZonedDateTime getCurrentZonedDateTime() {
		return ZonedDateTime.now();
	}
}
