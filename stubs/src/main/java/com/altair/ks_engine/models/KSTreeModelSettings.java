// Stand-in for com.altair.ks_engine, which no registry serves: a tree model's detailed settings (significance, branches,
// binning and missing value handling per kind of column) with their defaults; the stand-in engine grows its trees by
// its one measure and does not read them.
package com.altair.ks_engine.models;

public class KSTreeModelSettings {

	public enum MissingValueHandling {
		SEPARATE, MERGE
	}

	public enum IntervalType {
		EQUAL_WIDTH, EQUAL_FREQUENCY
	}

	public enum OrderedDisplay {
		ASCENDING, DESCENDING
	}

	private double pValue = 0.05;
	private int minCardinalityForContinuous = 10;
	private int maxBranches = 10;
	private boolean breakApart;
	private int nominalMaxBins = 10;
	private MissingValueHandling nominalMissingValueHandling = MissingValueHandling.SEPARATE;
	private int continuousMaxIntervals = 10;
	private MissingValueHandling continuousMissingValueHandling = MissingValueHandling.SEPARATE;
	private IntervalType continuousIntervalType = IntervalType.EQUAL_FREQUENCY;
	private OrderedDisplay ordinalOrderedDisplay = OrderedDisplay.ASCENDING;
	private MissingValueHandling ordinalMissingValueHandling = MissingValueHandling.SEPARATE;

	public double getPValue() {
		return pValue;
	}

	public void setPValue(double pValue) {
		this.pValue = pValue;
	}

	public int getMinCardinalityForContinuous() {
		return minCardinalityForContinuous;
	}

	public void setMinCardinalityForContinuous(int minCardinalityForContinuous) {
		this.minCardinalityForContinuous = minCardinalityForContinuous;
	}

	public int getMaxBranches() {
		return maxBranches;
	}

	public void setMaxBranches(int maxBranches) {
		this.maxBranches = maxBranches;
	}

	public boolean isBreakApart() {
		return breakApart;
	}

	public void setBreakApart(boolean breakApart) {
		this.breakApart = breakApart;
	}

	public int getNominalMaxBins() {
		return nominalMaxBins;
	}

	public void setNominalMaxBins(int nominalMaxBins) {
		this.nominalMaxBins = nominalMaxBins;
	}

	public MissingValueHandling getNominalMissingValueHandling() {
		return nominalMissingValueHandling;
	}

	public void setNominalMissingValueHandling(MissingValueHandling handling) {
		this.nominalMissingValueHandling = handling;
	}

	public int getContinuousMaxIntervals() {
		return continuousMaxIntervals;
	}

	public void setContinuousMaxIntervals(int continuousMaxIntervals) {
		this.continuousMaxIntervals = continuousMaxIntervals;
	}

	public MissingValueHandling getContinuousMissingValueHandling() {
		return continuousMissingValueHandling;
	}

	public void setContinuousMissingValueHandling(MissingValueHandling handling) {
		this.continuousMissingValueHandling = handling;
	}

	public IntervalType getContinuousIntervalType() {
		return continuousIntervalType;
	}

	public void setContinuousIntervalType(IntervalType continuousIntervalType) {
		this.continuousIntervalType = continuousIntervalType;
	}

	public OrderedDisplay getOrdinalOrderedDisplay() {
		return ordinalOrderedDisplay;
	}

	public void setOrdinalOrderedDisplay(OrderedDisplay ordinalOrderedDisplay) {
		this.ordinalOrderedDisplay = ordinalOrderedDisplay;
	}

	public MissingValueHandling getOrdinalMissingValueHandling() {
		return ordinalMissingValueHandling;
	}

	public void setOrdinalMissingValueHandling(MissingValueHandling handling) {
		this.ordinalMissingValueHandling = handling;
	}
}
