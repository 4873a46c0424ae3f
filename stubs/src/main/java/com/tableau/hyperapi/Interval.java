// Stand-in for com.tableau.hyperapi, which no registry serves: an interval of months, days and microseconds.
package com.tableau.hyperapi;

public final class Interval {

    /** data1: the microseconds; data2: the months in the high and the days in the low 32 bits. */
    public static final class RawInterval {
        public final long data1;
        public final long data2;

        public RawInterval(long data1, long data2) {
            this.data1 = data1;
            this.data2 = data2;
        }
    }

    private final RawInterval raw;

    public Interval(RawInterval raw) {
        this.raw = raw;
    }

    public RawInterval getRaw() {
        return raw;
    }

    public static RawInterval getRawInterval(int years, int months, int days, int hours, int minutes, int seconds, int microseconds) {
        long micros = ((hours * 60L + minutes) * 60L + seconds) * 1_000_000L + microseconds;
        return new RawInterval(micros, ((long) (years * 12 + months) << 32) | (days & 0xffffffffL));
    }

    @Override
    public String toString() {
        return (raw.data2 >> 32) + " months " + (int) raw.data2 + " days " + raw.data1 + " us";
    }
}
