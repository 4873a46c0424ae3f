// Stand-in for com.altair.ks_engine, which no registry serves: the split report of a node: each column's best split ranked by its information value (rank 1 the
// best; NaN for a column that does not split), and the report's fields per column.
package com.altair.ks_engine.parser.splitreport;

import java.util.List;
import java.util.Map;

public class KSSplitReport {

	public static final String FIELD_BRANCHES = "branches";

	private final List<KSSplit> availableSplits;
	private final Map<String, Double> ranks;
	private final Map<String, Double> infoValues;
	private final Map<String, Integer> branches;
	private final String rankInfoName;

	/** The available splits best first; ranks, information values and branch counts for every column reported. */
	public KSSplitReport(List<KSSplit> availableSplits, Map<String, Double> ranks, Map<String, Double> infoValues,
			Map<String, Integer> branches, String rankInfoName) {
		this.availableSplits = availableSplits;
		this.ranks = ranks;
		this.infoValues = infoValues;
		this.branches = branches;
		this.rankInfoName = rankInfoName;
	}

	public boolean hasSplits() {
		return !availableSplits.isEmpty();
	}

	public List<KSSplit> getAvailableSplits() {
		return availableSplits;
	}

	public boolean isColumnUnknown(String column) {
		return !ranks.containsKey(column);
	}

	public double getCalculatedRankForColumn(String column) {
		return ranks.getOrDefault(column, Double.NaN);
	}

	public String getRankInfoName() {
		return rankInfoName;
	}

	public Double getRankInfoValue(String column) {
		return infoValues.getOrDefault(column, Double.NaN);
	}

	public List<String> getReportFields() {
		return List.of(FIELD_BRANCHES);
	}

	public Object getValueForReportField(String column, String field) {
		return FIELD_BRANCHES.equals(field) ? branches.get(column) : null;
	}
}
