/*
 * Counts the values that fall into one histogram bin, with bounds taken as BigDecimal and kept as
 * doubles. Callers test a value with isInBin and call incrementCount on a match; equals and
 * hashCode ignore the count.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Class for keeping track of the min, max, and current count for a particular histogram bin
 *
 */
public class HistogramBin {
	
	private double binStart;
	private double binEnd;
	private boolean lastBin;
	
	private int count;

	public HistogramBin(BigDecimal binStart, BigDecimal binEnd, boolean lastBin) {
		// Equal bounds pass this check, but such a bin can match values only if it is the last
		// bin.
		if(binStart.compareTo(binEnd) > 0) {
			throw new IllegalArgumentException("binStart cannot be > binEnd!");
		}
		
		this.binStart = binStart.doubleValue();
		this.binEnd = binEnd.doubleValue();
		this.lastBin = lastBin;
		
		count = 0;
	}
	
	public double getBinStart() {
		return binStart;
	}
	
	public double getBinEnd() {
		return binEnd;
	}
	
	public boolean isLastBin() {
		return lastBin;
	}
	
	public int getCount() {
		return count;
	}
	
	public void incrementCount() {
		count = count + 1;
	}
	
	public boolean isInBin(double value) {
		if(Double.isNaN(value)) {
			return false;
		}
		
		// Bins are half-open, so 20 falls in a bin starting at 20 and not in one ending there; the
		// last bin has no upper limit, so start 10, end 20 also accepts 25.
		return lastBin ? value >= binStart : value >= binStart && value < binEnd;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		HistogramBin that = (HistogramBin) o;
		return Double.compare(that.binStart, binStart) == 0 &&
				Double.compare(that.binEnd, binEnd) == 0 &&
				lastBin == that.lastBin;
	}

	@Override
	public int hashCode() {
		return Objects.hash(binStart, binEnd, lastBin);
	}

	@Override
	public String toString() {
		return "Bin " + binStart + " - " + binEnd + (lastBin ? " (last)" : "");
	}
}
