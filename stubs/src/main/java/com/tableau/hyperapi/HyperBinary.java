// Stand-in for com.tableau.hyperapi, which no registry serves: the raw forms of dates (Julian day numbers), times (microseconds of the day) and timestamps.
package com.tableau.hyperapi;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

final class HyperBinary {

    private static final long JULIAN_DAY_OF_EPOCH = 2_440_588L;
    private static final long MICROS_PER_DAY = 86_400_000_000L;

    private HyperBinary() {
    }

    static int getRawDate(LocalDate date) {
        return (int) (date.toEpochDay() + JULIAN_DAY_OF_EPOCH);
    }

    static int getRawDate(int year, int month, int day) {
        return getRawDate(LocalDate.of(year, month, day));
    }

    static LocalDate getLocalDate(int raw) {
        return LocalDate.ofEpochDay(raw - JULIAN_DAY_OF_EPOCH);
    }

    static long getRawTime(LocalTime time) {
        return time.toNanoOfDay() / 1000L;
    }

    static long getRawTime(int hour, int minute, int second, int microsecond) {
        return getRawTime(LocalTime.of(hour, minute, second, microsecond * 1000));
    }

    static LocalTime getLocalTime(long raw) {
        return LocalTime.ofNanoOfDay(raw * 1000L);
    }

    static long getRawTimestamp(LocalDateTime dateTime) {
        return getRawDate(dateTime.toLocalDate()) * MICROS_PER_DAY + getRawTime(dateTime.toLocalTime());
    }

    static long getRawTimestamp(int year, int month, int day, int hour, int minute, int second, int microsecond) {
        return getRawTimestamp(LocalDateTime.of(year, month, day, hour, minute, second, microsecond * 1000));
    }

    static LocalDateTime getLocalDateTime(long raw) {
        return LocalDateTime.of(getLocalDate((int) Math.floorDiv(raw, MICROS_PER_DAY)), getLocalTime(Math.floorMod(raw, MICROS_PER_DAY)));
    }
}
