package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.extension.modelsimulator.preparation.DataPath;

/**
 * A data set offered as the second one of a merge, with how well its best column matches a column of the first.
 */
public class JoinDataMatchElement {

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
	public String toString() {
		return dataName;
	}
}
