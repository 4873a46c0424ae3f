// Stand-in for com.altair.ks_engine, which no registry serves: a column's best split at a node: the column's name and id, its kind and its information value.
package com.altair.ks_engine.parser.splitreport;

public class KSSplit {

	public enum GroupType {
		NOMINAL, CONTINUOUS
	}

	private final String columnName;
	private final String columnID;
	private final GroupType groupType;
	private final double infoValue;

	public KSSplit(String columnName, String columnID, GroupType groupType, double infoValue) {
		this.columnName = columnName;
		this.columnID = columnID;
		this.groupType = groupType;
		this.infoValue = infoValue;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnID() {
		return columnID;
	}

	public GroupType getGroupType() {
		return groupType;
	}

	public double getInfoValue() {
		return infoValue;
	}
}
