package com.solrevex.extension.interactivity.gui.wizard.components;

import com.altair.ks_engine.parser.splitreport.KSSplitReport;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Statistics;
import com.solrevex.belt.column.advanced.AdvancedStatistics;
import com.solrevex.belt.table.Table;
import com.solrevex.example.set.TableSplitter;
import com.solrevex.example.set.TableSplitterWithCompatibility;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.processeditor.results.DisplayContext;
import com.solrevex.operator.UserError;
import com.solrevex.tools.BiasExplanation;
import com.solrevex.tools.BiasTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility table model to handle features rows as well as their calculated dynamic properties.
 *
 */
public class SplitReportTableModel extends AbstractTableModel {

	// Predefined model order/constants Dont change order !!!!
	public static final int COLUMN_SELECTED = 0;
	public static final int COLUMN_RANK = 1;
	public static final int COLUMN_RANK_VALUE = 2;
	public static final int COLUMN_NAME = 3;
	public static final int COLUMN_STATUS = 4;
	public static final int COLUMN_QUALITY = 5;
	public static final int COLUMN_CORRELATION = 6;
	public static final int COLUMN_IDNESS = 7;
	public static final int COLUMN_STABILITY = 8;
	public static final int COLUMN_MISSING = 9;
	public static final int COLUMN_TEXTNESS = 10;

	/**
	 * Threshold for {@code IDness}, at or above which the column is flagged.
	 * Above this is mostly indicating an id attribute.
	 */
	public static final double ID_NESS_THRESHOLD_NOMINAL = 0.7;
	/**
	 * Threshold for {@code IDness}, at or above which the column is flagged, if
	 * the data column type is {@link  Column.TypeId#INTEGER_53_BIT}.
	 * Above this is mostly indicating an id attribute.
	 */
	public static final double ID_NESS_THRESHOLD_INTEGER = 0.99;
	public static final double TEXT_NESS_THRESHOLD = 0.8;
	public static final double MISSING_THRESHOLD = 0.7;
	public static final double STABILITY_THRESHOLD = 0.9;
	/**
	 * Correlation outside [0.0001, 0.4] yields YELLOW, and outside [0.000001, 0.95] yields RED.
	 */
	public static final double MIN_CORRELATION_WARNING_THRESHOLD = 0.0001;
	public static final double MAX_CORRELATION_WARNING_THRESHOLD = 0.4;
	public static final double MIN_CORRELATION_REMOVAL_THRESHOLD = 0.000001;
	public static final double MAX_CORRELATION_REMOVAL_THRESHOLD = 0.95;


	/**
	 * Threshold for the number of columns of the table, below which we use large sample size for the advanced
	 * statistics calculation. Above it we use the small sample size.
	 */
	private static final int COLUMN_THRESHOLD_FOR_SMALLER_SAMPLE = 100;

	/**
	 * The sample size if there are a lot of columns ({@value #COLUMN_THRESHOLD_FOR_SMALLER_SAMPLE})
	 */
	private static final int SAMPLE_SIZE_SMALL = 50_000;
	/**
	 * The sample size if there are not many columns ({@value #COLUMN_THRESHOLD_FOR_SMALLER_SAMPLE})
	 */
	private static final int SAMPLE_SIZE_LARGE = 150_000;

	/**
	 * The status of this column
	 */
	public enum Status {
		GREEN, YELLOW, RED, NONE
	}

	/**
	 * The statistics that should be run on all columns
	 */
	private static final Set<AdvancedStatistics.AdvancedStatistic> ALL_STATS = Set.of(AdvancedStatistics.AdvancedStatistic.CORRELATION,
			AdvancedStatistics.AdvancedStatistic.ID_NESS, AdvancedStatistics.AdvancedStatistic.STABILITY, AdvancedStatistics.AdvancedStatistic.MISSING,
			AdvancedStatistics.AdvancedStatistic.TEXT_NESS);

	private final List<String> columns = new ArrayList<>();
	private final Map<String, Boolean> selections = new HashMap<>();
	private final Map<String, Boolean> advanced = new HashMap<>();
	private final Map<String, Status> status = new HashMap<>();

	// Heuristic values
	private final Map<String, Double> labelCorrelations = new HashMap<>();
	private final Map<String, Double> idNess = new HashMap<>();
	private final Map<String, Double> missingNess = new HashMap<>();
	private final Map<String, Double> stability = new HashMap<>();
	private final Map<String, Double> textNess =  new HashMap<>();

	private final Map<String, String> statisticsToolTips = new HashMap<>();
	private final Map<String, Double> idNessThresholds = new HashMap<>();
	private final Map<String, BiasExplanation> biasExplanations = new HashMap<>();
	/**
	 * When false, selections are fixed, the selection column is hidden, and selection follows the
	 * report's calculated rank.
	 */
	private final boolean allowInteraction;

	// rank report storage
	private KSSplitReport splitReport;

	/**
	 * @param allowInteraction
	 * 		allowed interactivity between user and the underlying model
	 */
	public SplitReportTableModel(boolean allowInteraction) {
		this.allowInteraction = allowInteraction;
	}

	/**
	 * Adds a row to the model for a specific column perform any calculations including descriptive column statistics
	 * and also determine the status of the column according to a set of heuristics
	 *
	 * @param colName
	 * 		the column name
	 * @param data
	 * 		the underlying data from which to calculate its statistics
	 * @param labelColName
	 * 		the associated label name
	 * @param splitReport
	 * 		the split report providing the ranking information
	 */
	public void addColumn(final String colName, Table data, String labelColName, final KSSplitReport splitReport) {

		ValidationUtilV2.requireNonNull(data, "data");
		ValidationUtilV2.requireNonNull(splitReport, "splitReport");

		Column column = data.column(colName);
		// Rows follow insertion order, and all per-column maps are keyed by name. Adding the same
		// name twice creates two rows that both show the latest values.
		columns.add(colName);

		// Advanced column
		boolean advancedCol = BeltTools.isAdvanced(column.type());

		// Disabled column: without interaction, a column the split report marks as unknown
		boolean disabledCol = !allowInteraction && splitReport.isColumnUnknown(colName);

		// we set the selection by default to true if this is available to be set (not advanced and interaction
		// allowed), otherwise false
		selections.put(colName, !advancedCol && allowInteraction);
		advanced.put(colName, advancedCol);


		// we down sample to 50k if there are more than 100 cols, or to 150k if there are fewer than 100 cols
		boolean sampleNeeded = false;
		double splitRatio = .5;
		// Sampling happens only when both width and height exceed a limit. For example, 200
		// columns and 1,000,000 rows give a ratio of 50,000 / 1,000,000 = 0.05. A width of exactly
		// 100 matches neither branch, so nothing is sampled.
		if (data.width() > COLUMN_THRESHOLD_FOR_SMALLER_SAMPLE && data.height() > SAMPLE_SIZE_SMALL) {
			sampleNeeded = true;
			splitRatio = (double) SAMPLE_SIZE_SMALL / data.height();
		} else if (data.width() < COLUMN_THRESHOLD_FOR_SMALLER_SAMPLE && data.height() > SAMPLE_SIZE_LARGE) {
			sampleNeeded = true;
			splitRatio = (double) SAMPLE_SIZE_LARGE / data.height();
		}

		if (sampleNeeded) {
			try {
				// The fixed seed 1992 makes repeated calls on the same table draw the same subset,
				// so the statistics stay reproducible. Subset 0 of the two-way split is the one
				// sized by splitRatio.
				TableSplitter splitter = TableSplitterWithCompatibility.create(data, splitRatio, 2, false, 1992, null);
				data = splitter.selectSingleSubset(0, new DisplayContext());
			} catch (UserError userError) {
				// If splitting fails, the full table is kept and the statistics are computed on
				// all rows.
				LogService.getRoot().log(Level.SEVERE, "Failed to sample down data for IDT", userError);
			}
		}

		// Advanced features
		Column labelColumn = data.column(labelColName);
		Column featureColumn = data.column(colName);

		// we calculate the advanced statistics for this column and the potential bias information
		// for disabled columns the values stay unknown (NaN)
		Set<AdvancedStatistics.AdvancedStatistic> requestedAdvancedStats = ALL_STATS.stream().filter(stat -> AdvancedStatistics.supported(featureColumn, labelColumn, stat)).collect(Collectors.toSet());
		Map<AdvancedStatistics.AdvancedStatistic, Statistics.Result> advStats = AdvancedStatistics.compute(featureColumn, labelColumn, requestedAdvancedStats, new DisplayContext());



		// calculate CORRELATION
		double correlationValue = Double.NaN;
		if (!disabledCol && requestedAdvancedStats.contains(AdvancedStatistics.AdvancedStatistic.CORRELATION)) {
			correlationValue = advStats.get(AdvancedStatistics.AdvancedStatistic.CORRELATION).getNumeric();
		}
		labelCorrelations.put(colName, correlationValue);

		// Calculate IDNESS
		double idNessValue = Double.NaN;
		if (!disabledCol && requestedAdvancedStats.contains(AdvancedStatistics.AdvancedStatistic.ID_NESS)) {
			idNessValue = advStats.get(AdvancedStatistics.AdvancedStatistic.ID_NESS).getNumeric();
		}
		idNess.put(colName, idNessValue);

		// determine the id ness threshold based on the column type
		double idNessThreshold = ID_NESS_THRESHOLD_NOMINAL;
		// Only INTEGER_53_BIT columns use the stricter 0.99 threshold. Disabled columns keep the
		// nominal one.
		if (!disabledCol && column.type().id() == Column.TypeId.INTEGER_53_BIT) {
			idNessThreshold = ID_NESS_THRESHOLD_INTEGER;
		}
		idNessThresholds.put(colName, idNessThreshold);

		// Calculate STABILITY
		double stabilityValue = Double.NaN;
		if (!disabledCol && requestedAdvancedStats.contains(AdvancedStatistics.AdvancedStatistic.STABILITY)) {
			stabilityValue = advStats.get(AdvancedStatistics.AdvancedStatistic.STABILITY).getNumeric();
		}
		stability.put(colName, stabilityValue);

		// calculate MISSING norm(0-1) property of this statistics
		// the missing count is also needed for the tooltips
		double missingCount = Double.NaN;
		if (!disabledCol && requestedAdvancedStats.contains(AdvancedStatistics.AdvancedStatistic.MISSING)) {
			missingCount = advStats.get(AdvancedStatistics.AdvancedStatistic.MISSING).getNumeric();
		}
		// This is NaN whenever the MISSING statistic was skipped or the column is disabled. For
		// example, 300 missing over 1,000 rows gives 0.3.
		double missingNessValue = missingCount / data.height();
		missingNess.put(colName, missingNessValue);

		double textNessValue = Double.NaN;
		if (!disabledCol && requestedAdvancedStats.contains(AdvancedStatistics.AdvancedStatistic.TEXT_NESS)) {
			textNessValue = advStats.get(AdvancedStatistics.AdvancedStatistic.TEXT_NESS).getNumeric();
		}
		textNess.put(colName, textNessValue);


		//apply feature selection heuristics
		Status statusValue;
		// The checks run in order and the first match wins. Java comparisons with NaN are false,
		// so an unknown value never triggers a rule. A disabled column has only NaN values and
		// always ends as NONE.
		if (idNessValue >= idNessThreshold) {
			/*
			Conservative sparse textness is low
			Agressive sparse textness is high
			 */
			if (textNessValue < TEXT_NESS_THRESHOLD) {
				statusValue = Status.RED;
			} else {
				statusValue = Status.YELLOW;
			}
		} else if (missingNessValue >= MISSING_THRESHOLD) {
			statusValue = Status.RED;
		} else if (stabilityValue >= STABILITY_THRESHOLD) {
			statusValue = Status.RED;
		} else if (!Double.isNaN(correlationValue) && correlationValue <= MIN_CORRELATION_REMOVAL_THRESHOLD) {
			statusValue = Status.RED;
		} else if (!Double.isNaN(correlationValue) && correlationValue >= MAX_CORRELATION_REMOVAL_THRESHOLD) {
			statusValue = Status.RED;
		} else if (!Double.isNaN(correlationValue) && correlationValue <= MIN_CORRELATION_WARNING_THRESHOLD) {
			statusValue = Status.YELLOW;
		} else if (!Double.isNaN(correlationValue) && correlationValue >= MAX_CORRELATION_WARNING_THRESHOLD) {
			statusValue = Status.YELLOW;
		} else if (disabledCol){
			statusValue = Status.NONE;
		} else {
			statusValue = Status.GREEN;
		}
		status.put(colName, statusValue);

		// check for potential indications of bias
		BiasExplanation potentialBias = BiasTools.checkForBias(data, colName);
		// Bias is checked for every column but stored only for enabled ones, so getPotentialBias
		// returns null for disabled columns.
		if (potentialBias != null && !disabledCol) {
			biasExplanations.put(colName, potentialBias);
		}

		// Disabled columns get a null tooltip, and createToolTip is never called for them.
		statisticsToolTips.put(colName, !disabledCol ? createToolTip(colName, data, column, missingCount, textNessValue, potentialBias) : null);


		// Every call overwrites the report, so the one passed last drives the rank and report
		// columns for all rows.
		this.splitReport = splitReport;


	}

	/**
	 * Clears the table model and its associated data and tooltips
	 */
	public void clear() {
		// All per-column maps and the report are reset together, so the row lookups by name stay
		// consistent.
		columns.clear();
		selections.clear();
		advanced.clear();
		missingNess.clear();
		idNess.clear();
		idNessThresholds.clear();
		stability.clear();
		labelCorrelations.clear();
		textNess.clear();
		status.clear();
		biasExplanations.clear();
		statisticsToolTips.clear();
		splitReport = null;
	}

	/**
	 * Returns the column name from a particular row. Note if the underlying view has re-ordered the columns and or
	 * rows the actual row number might not imply the column name.
	 *
	 * @param row
	 * 		the row number to lookup
	 * @return Returns the column name.
	 */
	public String getColumn(final int row) {
		// Rows are model rows. A sorted or filtered view must convert its indices before calling
		// this.
		return columns.get(row);
	}

	/**
	 * Returns the tool tip description for the statistics at the given row
	 *
	 * @param row
	 * 		the row number to lookup
	 * @return the pre-calculated tooltip
	 */
	public String getStatisticsToolTip(final int row) {
		return statisticsToolTips.get(columns.get(row));
	}

	/**
	 * Gets the potential bias explanations for this column
	 *
	 * @param row
	 * 		the row number to lookup
	 */
	public BiasExplanation getPotentialBias(int row) {
		return biasExplanations.get(columns.get(row));
	}


	/**
	 * Sets the selection status of this column (if allowed)
	 *
	 * @param selected
	 * 		if selected set true
	 */
	public void setSelected(int row, boolean selected) {
		if (!allowInteraction) {
			return;
		}

		final String colName = columns.get(row);
		// Advanced columns keep their selection state fixed. When interaction is off, every call
		// is ignored.
		if (advanced.get(colName)) {
			return;
		}
		selections.put(colName, selected);
	}

	/**
	 * Returns the selection status of this column
	 *
	 * @param row
	 * 		the row number to lookup
	 * @return {@code true} If selected, otherwise {@code false}
	 */
	public boolean isSelected(final int row) {
		// without interaction a column counts as selected if the split report calculated a rank for it
		if (!allowInteraction) {
			return !Double.isNaN(splitReport.getCalculatedRankForColumn(getColumn(row)));
		}
		return selections.get(columns.get(row));
	}

	/**
	 * @return true if this is advanced column (non atomic)
	 */
	public boolean isAdvanced(final int row) {
		return advanced.get(columns.get(row));
	}

	/**
	 * Returns the label correlation value of the column at the given row
	 */
	public double getLabelCorrelation(final int row) {
		// Unboxes the stored Double. An index outside 0 to getRowCount()-1 throws from the list
		// lookup.
		return labelCorrelations.get(columns.get(row));
	}

	/**
	 * Returns the IDness value of the column at the given row
	 */
	public double getIDNess(final int row) {
		return idNess.get(columns.get(row));
	}

	/**
	 * Returns the IDness threshold value of the column at the given row.
	 * The threshold depends on the column type.
	 *
	 * @see #ID_NESS_THRESHOLD_INTEGER
	 * @see #ID_NESS_THRESHOLD_NOMINAL
	 */
	public double getIDNessThreshold(final int row) {
		return idNessThresholds.get(columns.get(row));
	}

	/**
	 * Returns the MissingNess value of the column at the given row
	 */
	public double getMissingNess(final int row) {
		return missingNess.get(columns.get(row));
	}

	/**
	 * Returns the Stability value of the column at the given row
	 */
	public double getStability(final int row) {
		return stability.get(columns.get(row));
	}

	/**
	 * Returns the textness value of the column at the given row
	 */
	public double getTextNess(final int row) {
		return textNess.get(columns.get(row));
	}

	@Override
	public int getRowCount() {
		// One row per added column, in insertion order.
		return columns.size();
	}

	@Override
	public int getColumnCount() {
		// Base count without a split report. With a report, the fixed columns are indices 0 to 10,
		// and report fields start at index 11.
		int count = 10; // 10 is number of model columns (including the selection and the quality columns)
		if (splitReport != null) {
			count++; // 1 ranking column
			count += splitReport.getReportFields().size(); // add all report columns
		}
		if (!allowInteraction)
			count--; // hack out the selection column
		return count;
	}

	@Override
	public String getColumnName(int columnIndex) {
		if (!allowInteraction) {
			// Shifts view indices to model constants when the selection column is hidden.
			columnIndex++;
		}
		switch (columnIndex) {
			case COLUMN_SELECTED:
				return WizardTools.createGUILabel("split_report.table.column.selection.name");
			case COLUMN_RANK:
				return WizardTools.createGUILabel("split_report.table.column.rank.name");
			case COLUMN_RANK_VALUE:
				// Falls back to the generic label when no report is set or the report gives no
				// rank info name.
				return splitReport != null && splitReport.getRankInfoName() != null? splitReport.getRankInfoName() : WizardTools.createGUILabel("split_report.table.column.info.name");
			case COLUMN_NAME:
				return WizardTools.createGUILabel("split_report.table.column.name.name");
			case COLUMN_STATUS:
				return WizardTools.createGUILabel("split_report.table.column.status.name");
			case COLUMN_QUALITY:
				return WizardTools.createGUILabel("split_report.table.column.quality.name");
			case COLUMN_CORRELATION:
				return WizardTools.createGUILabel("split_report.table.column.correlation.name");
			case COLUMN_IDNESS:
				return WizardTools.createGUILabel("split_report.table.column.idness.name");
			case COLUMN_STABILITY:
				return WizardTools.createGUILabel("split_report.table.column.stability.name");
			case COLUMN_MISSING:
				return WizardTools.createGUILabel("split_report.table.column.missing.name");
			case COLUMN_TEXTNESS:
				return WizardTools.createGUILabel("split_report.table.column.textness.name");
			default:
				// Report fields follow the 11 fixed columns, so model index 11 is report field 0.
				return StringUtils.capitalize(splitReport.getReportFields().get(columnIndex - 11));
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		final String colName = columns.get(rowIndex);
		if (!allowInteraction) {
			columnIndex++;
		}

		switch (columnIndex) {
			case COLUMN_SELECTED:
				return selections.get(colName);
			case COLUMN_RANK:
				return splitReport.getCalculatedRankForColumn(colName);
			case COLUMN_RANK_VALUE:
				return splitReport.getRankInfoValue(colName);
			case COLUMN_NAME:
				return colName;
			case COLUMN_STATUS:
				return status.get(colName);
			case COLUMN_QUALITY:
				// construct the text for heuristics
				String row = "%s: %s / ";
				return String.format(row, WizardTools.createGUILabel("split_report.table.render.correlation.char"), getLabelCorrelation(rowIndex)) +
						String.format(row, WizardTools.createGUILabel("split_report.table.render.idness.char"), getIDNess(rowIndex)) +
						String.format(row, WizardTools.createGUILabel("split_report.table.render.stability.char"), getStability(rowIndex)) +
						String.format(row, WizardTools.createGUILabel("split_report.table.render.missing.char"), getMissingNess(rowIndex)) +
						String.format("%s: %s", WizardTools.createGUILabel("split_report.table.render.textness.char"), getTextNess(rowIndex));
			case COLUMN_CORRELATION:
				return getLabelCorrelation(rowIndex);
			case COLUMN_IDNESS:
				return getIDNess(rowIndex);
			case COLUMN_STABILITY:
				return getStability(rowIndex);
			case COLUMN_MISSING:
				return getMissingNess(rowIndex);
			case COLUMN_TEXTNESS:
				return getTextNess(rowIndex);
			default:
				// Same offset as in getColumnName: model index 11 is report field 0.
				return splitReport.getValueForReportField(colName, splitReport.getReportFields().get(columnIndex - 11));
		}
	}

	/**
	 * Builds the HTML tooltip: name, optional bias explanation, type, then either value statistics
	 * plus the missing count, or an "all missing" note.
	 */
	private static String createToolTip(final String colName, Table data, final Column column, final double missingCount, final double textNessValue,
									   final BiasExplanation potentialBias) {
		StringBuilder toolTip = new StringBuilder();
		toolTip.append("<html>");
		toolTip.append("<b>").append(colName).append("</b>");
		if (potentialBias != null) {
			toolTip.append("<br /><br /><i>").append(BiasTools.getHTMLExplanation(potentialBias)).append("</i><br />");
		}
		toolTip.append("<br><b>").append(WizardTools.createGUILabel("split_report.table.column.type.name")).append(":</b> ").append(column.type().id().toString());
		// Compares the missing count with the row count to detect an all-missing column. A NaN
		// count casts to 0, so it only matches an empty table.
		if ((int) missingCount != data.height()) {
			// A NaN textness fails this test, so nominal columns with unknown textness show no
			// mode or least value.
			if (column.type().id() == Column.TypeId.NOMINAL && textNessValue < TEXT_NESS_THRESHOLD) {
				// If we have a nominal column we calculate the mode and least
				Set<Statistics.Statistic> nominalStats = Set.of(Statistics.Statistic.MODE, Statistics.Statistic.LEAST);
				Map<Statistics.Statistic, Statistics.Result> stats = Statistics.compute(column, nominalStats, new DisplayContext());
				// add the mode
				int modeIndex = stats.get(Statistics.Statistic.MODE).getCategorical();
				// A negative index means no mode was found, and the line is skipped.
				if (modeIndex >= 0) {
					String modeValue = column.getDictionary().get(modeIndex);
					toolTip.append("<br><b>").append(WizardTools.createGUILabel("split_report.table.stats.mode.name")).append(":</b> ").append(modeValue);
				}
				int leastIndex = stats.get(Statistics.Statistic.LEAST).getCategorical();
				// A negative index means no least value was found, and the line is skipped.
				if (leastIndex >= 0) {
					String leastValue = column.getDictionary().get(leastIndex);
					toolTip.append("<br><b>").append(WizardTools.createGUILabel("split_report.table.stats.least.name")).append(":</b> ").append(leastValue);
				}
			} else if (column.type().category() == Column.Category.NUMERIC) {
				Set<Statistics.Statistic> numericalStats = Set.of(Statistics.Statistic.MIN, Statistics.Statistic.MAX, Statistics.Statistic.MEAN);
				Map<Statistics.Statistic, Statistics.Result> stats = Statistics.compute(column, numericalStats, new DisplayContext());

				// If we have a numerical column we calculate the min, max and mean
				String minValue = NumberTools.formatIntegerIfPossible(stats.get(Statistics.Statistic.MIN).getNumeric());
				String maxValue = NumberTools.formatIntegerIfPossible(stats.get(Statistics.Statistic.MAX).getNumeric());
				String avgValue = NumberTools.formatIntegerIfPossible(stats.get(Statistics.Statistic.MEAN).getNumeric());

				toolTip.append("<br><b>").append(WizardTools.createGUILabel("split_report.table.stats.min.name")).append(":</b> ").append(minValue);
				toolTip.append("<br><b>").append(WizardTools.createGUILabel("split_report.table.stats.max.name")).append(":</b> ").append(maxValue);
				toolTip.append("<br><b>").append(WizardTools.createGUILabel("split_report.table.stats.mean.name")).append(":</b> ").append(avgValue);
			}
			toolTip.append("<br><b>").append(WizardTools.createGUILabel("split_report.table.stats.missing.name")).append(":</b> ").append(NumberTools.formatIntegerIfPossible(missingCount));
		} else {
			toolTip.append("<br><b>").append(WizardTools.createGUILabel("split_report.table.stats.missing.all")).append("</b>");
		}
		toolTip.append("</html>");
		return toolTip.toString();
	}

}
