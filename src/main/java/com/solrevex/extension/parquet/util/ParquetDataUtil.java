package com.solrevex.extension.parquet.util;

import java.util.concurrent.TimeUnit;

import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.io.api.Binary;

/**
 * Static utility to convert Parquet data-type to SolreVex console data
 *
 */
public final class ParquetDataUtil {

	private static final long JULIAN_DAY_NUMBER_FOR_UNIX_EPOCH = 2_440_588;

	private ParquetDataUtil() {
	}

	/**
	 * This converts an INT96 (Julian day and nanoseconds of day) to milliseconds since the Unix
	 * epoch.
	 * 
	 * @param data
	 *            Binary value to be transformed
	 * @return timestamp
	 */
	public static long getTimestampFromInt96(Binary data) {
		// Example: Julian day 2_440_589 with 3_600_000_000_000 nanos of day gives 86_400_000 +
		// 3_600_000 = 90_000_000 ms. Sub-millisecond nanos are truncated.
		NanoTime nt = NanoTime.fromBinary(data);
		long unixDaysInMillis = TimeUnit.DAYS.toMillis(nt.getJulianDay() - JULIAN_DAY_NUMBER_FOR_UNIX_EPOCH);
		long millisOfDay = TimeUnit.NANOSECONDS.toMillis(nt.getTimeOfDayNanos());
		return unixDaysInMillis + millisOfDay;
	}

}
