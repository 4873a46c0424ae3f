/*
 * Builds its columns once from the model, then answers row values on demand from the model by
 * support vector index, without copying data. The columns come in a fixed order: one per
 * attribute, then label, then support vector. Rows match columns by identity, and for a
 * classification model the numeric label value is the label's position in a sorted list of the
 * distinct labels.
 */
package com.solrevex.extension.html5charts.charts.adapter.impl.km;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.operator.learner.functions.kernel.KernelModel;
import com.solrevex.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * {@link ChartData} of a {@link KernelModel}: one row per support vector, with a numerical column per attribute, the
 * label (nominal for classification) and whether the row is a support vector (its alpha is not 0).
 */
public class ChartDataForKernelModel implements ChartData {

	/** the name of the label column */
	public static final String LABEL = "label";
	/** the name of the column telling whether a row is a support vector */
	public static final String SUPPORT_VECTOR = "support vector";

	private static final String YES = "yes";
	private static final String NO = "no";

	private final KernelModel kernelModel;
	private final List<ChartDataColumn> columns = new ArrayList<>();
	private final ChartDataColumnForKernelModel labelColumn;
	private final ChartDataColumnForKernelModel supportVectorColumn;
	private final List<String> labels;

	public ChartDataForKernelModel(final KernelModel kernelModel) {
		if (kernelModel == null) {
			throw new IllegalArgumentException("kernelModel must not be null!");
		}
		this.kernelModel = kernelModel;
		String[] attributeNames = kernelModel.getAttributeConstructions();
		for (int i = 0; i < kernelModel.getNumberOfAttributes(); i++) {
			columns.add(new ChartDataColumnForKernelModel(this, attributeNames[i], DataType.NUMERICAL, i));
		}
		labelColumn = new ChartDataColumnForKernelModel(this, LABEL,
				kernelModel.isClassificationModel() ? DataType.NOMINAL : DataType.NUMERICAL, -1);
		supportVectorColumn = new ChartDataColumnForKernelModel(this, SUPPORT_VECTOR, DataType.NOMINAL, -1);
		columns.add(labelColumn);
		columns.add(supportVectorColumn);
		// A TreeSet drops duplicates and sorts, so labels yes, no, yes give the list [no, yes],
		// and a row labeled yes gets label value 1. For regression the list stays empty.
		TreeSet<String> labelSet = new TreeSet<>();
		if (kernelModel.isClassificationModel()) {
			for (int i = 0; i < kernelModel.getNumberOfSupportVectors(); i++) {
				labelSet.add(kernelModel.getClassificationLabel(i));
			}
		}
		labels = new ArrayList<>(labelSet);
	}

	public KernelModel getKernelModel() {
		return kernelModel;
	}

	@Override
	public String getName() {
		return kernelModel.getName();
	}

	@Override
	public String getSource() {
		return kernelModel.getSource();
	}

	@Override
	public int size() {
		return kernelModel.getNumberOfSupportVectors();
	}

	@Override
	public List<ChartDataColumn> getAllColumns() {
		return Collections.unmodifiableList(columns);
	}

	@Override
	public ChartDataColumn getIDColumn() {
		return null;
	}

	@Override
	public ChartDataColumn getLabelColumn() {
		return labelColumn;
	}

	@Override
	public ChartDataColumn getColumn(String columnName) {
		// The first column with the name wins, and attributes come before label and support
		// vector. So an attribute named label hides the label column here, and an unknown name
		// gives null.
		for (ChartDataColumn column : columns) {
			if (column.getName().equals(columnName)) {
				return column;
			}
		}
		return null;
	}

	@Override
	public ChartDataRow getRow(final int index) {
		// The row keeps only its index and reads from the model on each call.
		return new ChartDataRow() {

			@Override
			public String getValueAsString(ChartDataColumn column) {
				// These are identity checks, so only this instance's own label and support vector
				// columns take these branches.
				if (column == supportVectorColumn) {
					return kernelModel.getAlpha(index) != 0 ? YES : NO;
				} else if (column == labelColumn && kernelModel.isClassificationModel()) {
					return kernelModel.getClassificationLabel(index);
				}
				double value = getValue(column);
				// Other columns are formatted from their numeric value, with NaN shown as '?'. For
				// regression, the label goes this way too.
				return Double.isNaN(value) ? "?" : Tools.formatIntegerIfPossible(value);
			}

			@Override
			public double getValue(ChartDataColumn column) {
				if (column == supportVectorColumn) {
					return kernelModel.getAlpha(index) != 0 ? 1 : 0;
				} else if (column == labelColumn) {
					return kernelModel.isClassificationModel() ? labels.indexOf(kernelModel.getClassificationLabel(index))
							: kernelModel.getRegressionLabel(index);
				} else if (column instanceof ChartDataColumnForKernelModel && ((ChartDataColumnForKernelModel) column).getAttributeIndex() >= 0) {
					return kernelModel.getAttributeValue(index, ((ChartDataColumnForKernelModel) column).getAttributeIndex());
				}
				// Any column that is neither one of this adapter's special columns nor an
				// attribute column, such as a column of another chart data type, yields NaN.
				return Double.NaN;
			}
		};
	}
}
