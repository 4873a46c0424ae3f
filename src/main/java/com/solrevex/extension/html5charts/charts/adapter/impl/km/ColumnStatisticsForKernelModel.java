/*
 * Supplies fixed column statistics for chart data built from a kernel model. Non-nominal columns
 * report a range of 0 to 1 with mean 0.5. No column ever reports missing values. Only the distinct
 * nominal count consults the model, which is fetched from the adapter on every call, so it follows
 * whatever model the adapter currently holds.
 */
package com.solrevex.extension.html5charts.charts.adapter.impl.km;

import com.solrevex.extension.html5charts.charts.data.ColumnStatistics;
import com.solrevex.operator.learner.functions.kernel.KernelModel;

import java.util.HashSet;
import java.util.Set;

class ColumnStatisticsForKernelModel implements ColumnStatistics {

	private ChartDataForKernelModel adapter;
	private ChartDataColumnForKernelModel column;

	ColumnStatisticsForKernelModel(ChartDataForKernelModel adapter, ChartDataColumnForKernelModel column) {
		this.adapter = adapter;
		this.column = column;
	}

	@Override
	public int getMissingCount() {
		return 0;
	}

	@Override
	public int getDistinctNominalValueCount() throws UnsupportedOperationException {
		KernelModel model = adapter.getKernelModel();
		// A null model returns 0 before the column is checked, so even columns that would
		// otherwise throw give 0 here.
		if (model == null) {
			return 0;
		}

		// Counts distinct labels across the support vectors: labels "a", "b", "a" give 2, and zero
		// support vectors give 0.
		if (ChartDataForKernelModel.LABEL.equals(column.getName()) && model.isClassificationModel()) {
			Set<String> labelSet = new HashSet<>();
			for (int i = 0; i < model.getNumberOfSupportVectors(); i++) {
				labelSet.add(model.getClassificationLabel(i));
			}
			return labelSet.size();
		} else if (ChartDataForKernelModel.SUPPORT_VECTOR.equals(column.getName())) {
			// This column always reports two values, whatever the model holds.
			return 2;
		}

		// Reached by any other column, and by the label column when the model is not a
		// classification model.
		throw new UnsupportedOperationException("Cannot get nominal values, column " + column.getName() + " is of type " + column.getDataType().toString().toLowerCase());
	}

	@Override
	public double getMinValue() throws UnsupportedOperationException {
		// Nominal columns throw; all others get the constant 0, matching the fixed 0 to 1 range.
		if (column.isNominal()) {
			throw new UnsupportedOperationException("Cannot get minimum value, column " + column.getName() + " is nominal!");
		} else {
			return 0;
		}
	}

	@Override
	public double getMaxValue() throws UnsupportedOperationException {
		if (column.isNominal()) {
			throw new UnsupportedOperationException("Cannot get maximum value, column " + column.getName() + " is nominal!");
		} else {
			return 1;
		}
	}

	@Override
	public double getMeanValue() throws UnsupportedOperationException {
		if (column.isNominal()) {
			throw new UnsupportedOperationException("Cannot get mean value, column " + column.getName() + " is nominal!");
		} else {
			return 0.5;
		}
	}

}
