package com.solrevex.extension.insightshub.generated.api.assets.model;

/**
 * A variable of an aspect type: its name, data type and unit.
 */
public class AspectVariable {

	/** The data types of variables. */
	public enum DataTypeEnum {
		BOOLEAN, INT, LONG, DOUBLE, STRING, BIG_STRING, TIMESTAMP
	}

	private String name;
	private DataTypeEnum dataType;
	private String unit;

	public String getName() {
		return name;
	}

	public DataTypeEnum getDataType() {
		return dataType;
	}

	public String getUnit() {
		return unit;
	}
}
