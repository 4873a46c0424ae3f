package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.extension.modelsimulator.preparation.DataPath;

/**
 * A data set offered as the second one of a merge, with how well its best column matches a column of the first;
 * the best matches sort first, data sets without a match last.
 */
public class JoinDataMatchElement implements Comparable<JoinDataMatchElement> {

	private final String dataName;
	private final double match;
	private final DataPath dataPath;

	public JoinDataMatchElement(String dataName, double match, DataPath dataPath) {
		this.dataName = dataName;
		this.match = match;
		this.dataPath = dataPath;
	}

	public String getDataName() {
		return dataName;
	}

	public double getMatch() {
		return match;
	}

	public DataPath getDataPath() {
		return dataPath;
	}

	@Override
	public int compareTo(JoinDataMatchElement other) {
		if (Double.isNaN(match) || Double.isNaN(other.match)) {
			return Boolean.compare(Double.isNaN(match), Double.isNaN(other.match));
		}
		return Double.compare(other.match, match);
	}

	@Override
	public String toString() {
		return dataName;
	}
}
