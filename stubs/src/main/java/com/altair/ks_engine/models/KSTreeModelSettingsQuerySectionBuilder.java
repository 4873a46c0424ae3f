// Stand-in for com.altair.ks_engine, which no registry serves: the settings of a tree model, only those set (an ALTER
// section changes only those of a stored model).
package com.altair.ks_engine.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class KSTreeModelSettingsQuerySectionBuilder {

	public enum KSSettingsType {
		CREATE, ALTER
	}

	private final Map<String, String> settings = new LinkedHashMap<>();
	private KSSettingsType settingsType = KSSettingsType.CREATE;
	private boolean keepSubSplits;

	public KSTreeModelSettingsQuerySectionBuilder setSettingsType(KSSettingsType type) {
		settingsType = type;
		return this;
	}

	public KSTreeModelSettingsQuerySectionBuilder setClusterMethod(KSTreeClusterMethod method) {
		return set("cluster_method", method);
	}

	public KSTreeModelSettingsQuerySectionBuilder setBisectionSamples(int samples) {
		return set("bisection_samples", samples);
	}

	public KSTreeModelSettingsQuerySectionBuilder setMeasure(KSTreeMeasure measure) {
		return set("measure", measure);
	}

	public KSTreeModelSettingsQuerySectionBuilder setContinuousFilterThreshold(double threshold) {
		return set("continuous_filter_threshold", threshold);
	}

	public KSTreeModelSettingsQuerySectionBuilder setDiscreteFilterThreshold(double threshold) {
		return set("discrete_filter_threshold", threshold);
	}

	public KSTreeModelSettingsQuerySectionBuilder setBonferroniAdjustment(double adjustment) {
		return set("bonferroni_adjustment", adjustment);
	}

	public KSTreeModelSettingsQuerySectionBuilder setBonferroniMethod(KSTreeBonferroniMethod method) {
		return set("bonferroni_method", method);
	}

	/** Nodes smaller than this (rows, or percent of the rows) are not split when growing automatically. */
	public KSTreeModelSettingsQuerySectionBuilder setGrowAutomaticStopSize(double stopSize) {
		return set("grow_automatic_stop_size", stopSize);
	}

	/** No child of a split made when growing automatically is smaller than this (rows, or percent of the rows). */
	public KSTreeModelSettingsQuerySectionBuilder setMinWeight(double minWeight) {
		return set("min_weight", minWeight);
	}

	public KSTreeModelSettingsQuerySectionBuilder setAsPercent(boolean asPercent) {
		return set("as_percent", asPercent);
	}

	/** Training grows the tree automatically to this depth (the node grown counts as 1). */
	public KSTreeModelSettingsQuerySectionBuilder setGrowAutomaticMaxDepth(int depth) {
		return set("grow_automatic_max_depth", depth);
	}

	public KSTreeModelSettingsQuerySectionBuilder setKeepRootSplits(boolean keep) {
		return set("keep_root_splits", keep);
	}

	public KSTreeModelSettingsQuerySectionBuilder setKeepSubSplits(boolean keep) {
		keepSubSplits = keep;
		return set("keep_sub_splits", keep);
	}

	public boolean isKeepSubSplits() {
		return keepSubSplits;
	}

	public KSSettingsType getSettingsType() {
		return settingsType;
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	private KSTreeModelSettingsQuerySectionBuilder set(String key, Object value) {
		settings.put(key, String.valueOf(value));
		return this;
	}
}
