/*
 * Exposes one attribute of an example set as a chart column. The attribute is held weakly, so once
 * it has been collected every query falls back to a default: NUMERICAL type, the name "-", and
 * false for all type checks and for isSpecial. The statistics object is created once and resolves
 * the attribute lazily through getAttribute.
 */
package com.solrevex.extension.html5charts.charts.adapter.impl.es;

import com.solrevex.example.Attribute;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ColumnStatistics;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.tools.Ontology;

import java.lang.ref.WeakReference;

class ChartDataColumnForExampleSet implements ChartDataColumn {

	private ColumnStatistics columnStatistics;

	private WeakReference<Attribute> attributeWeakReference;

	private boolean special;

	ChartDataColumnForExampleSet(final ChartDataForExampleSet adapter, final Attribute attribute, boolean special) {
		this.columnStatistics = new ColumnStatisticsForExampleSet(adapter, this);
		this.attributeWeakReference = new WeakReference<>(attribute);
		this.special = special;
	}

	@Override
	public DataType getDataType() {
		Attribute attribute = attributeWeakReference.get();
		if (attribute != null) {
			// Nominal-like value types, including string, file path and binominal, map to NOMINAL,
			// the three date and time types map to DATE_TIME, and every other type maps to
			// NUMERICAL.
			switch (attribute.getValueType()) {
				case Ontology.NOMINAL:
				case Ontology.STRING:
				case Ontology.POLYNOMINAL:
				case Ontology.FILE_PATH:
				case Ontology.BINOMINAL:
					return DataType.NOMINAL;
				case Ontology.DATE_TIME:
				case Ontology.DATE:
				case Ontology.TIME:
					return DataType.DATE_TIME;
				default:
					return DataType.NUMERICAL;
			}
		} else {
			return DataType.NUMERICAL;
		}
	}

	@Override
	public String getName() {
		Attribute attribute = attributeWeakReference.get();
		return attribute != null ? attribute.getName() : "-";
	}

	@Override
	public boolean isNominal() {
		Attribute attribute = attributeWeakReference.get();
		return attribute != null && attribute.isNominal();
	}

	@Override
	public boolean isNumerical() {
		Attribute attribute = attributeWeakReference.get();
		return attribute != null && attribute.isNumerical();
	}

	@Override
	public boolean isDateTime() {
		Attribute attribute = attributeWeakReference.get();
		return attribute != null && attribute.isDateTime();
	}

	@Override
	public boolean isSpecial() {
		// The role flag is fixed at construction and only counts while the attribute is still
		// reachable.
		return attributeWeakReference.get() != null && special;
	}

	@Override
	public ColumnStatistics getStatistics() {
		return this.columnStatistics;
	}

	/**
	 * Package-private hook for rows and statistics; returns null once the attribute has been
	 * collected.
	 */
	Attribute getAttribute() {
		return attributeWeakReference.get();
	}

}
