/*
 * Holds the decision tree wizard's settings. Persistent values are stored as strings under a step
 * group and key through the inherited getSetting and setSetting: enums by name, numbers and
 * booleans by String.valueOf, and the column selection as two joined strings. The data table,
 * split report, cardinalities, tree settings and exporter live only in transient fields. The
 * constructor seeds defaults and leaves the absolute stop size and minimum weight at 0, so
 * setDataTable can later derive them from the percentages once the row count is known. Replacing
 * the table or changing the target column discards the cached split report.
 */
package com.solrevex.extension.interactivity.gui.decisiontree;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceInvalidNameException;
import com.altair.ks_engine.dto.ColumnCardinality;
import com.altair.ks_engine.models.KSTreeBonferroniMethod;
import com.altair.ks_engine.models.KSTreeClusterMethod;
import com.altair.ks_engine.models.KSTreeMeasure;
import com.altair.ks_engine.models.KSTreeModelSettings;
import com.altair.ks_engine.parser.splitreport.KSSplitReport;
import com.altair.ks_engine.util.KSEngineTools;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.interactivity.gui.wizard.step.WizardConfiguration;
import com.solrevex.operator.IOObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;

public class DecisionTreeConfiguration extends WizardConfiguration {

	/**
	 * The unit separator control character joins column names and flags into one string; a column
	 * name containing it would split into two entries when read back.
	 */
	private static final String SPLITTER = "\u001F";

	/**
	 * Transient, so Java serialization skips it and only the string settings carry over.
	 */
	private transient Table dataTable;
	private transient KSSplitReport splitReport;
	private transient List<ColumnCardinality> columnCardinalityList;
	private transient boolean targetContinuous;
	private transient Callable<IOObject> exporter;
	private transient KSTreeModelSettings treeSettings;

	/**
	 * Every numeric and boolean getter parses its stored string and throws NumberFormatException
	 * if the setting is absent, so these defaults must be written before any getter is read.
	 */
	public DecisionTreeConfiguration() {
		setSplitSearchMethod(KSTreeClusterMethod.CLUSTER);
		setBisectionSamples(10);
		setMeasure(KSTreeMeasure.ENTROPY_VARIANCE);
		setContinuousFilterThreshold(0.01);
		setDiscreteFilterThreshold(0.01);
		setBonferroniAdjustment(1);
		setBonferroniMethod(KSTreeBonferroniMethod.KASS);
		setAutomaticGrowEnabled(false);
		setStoppingCriteriaAsPercentage(true);
		setGrowAutomaticStopSizePercentage(3);
		setMinWeightPercentage(1);
		// A value of 0 means the absolute count has not been set yet; setDataTable replaces it
		// with the value derived from the percentage.
		setGrowAutomaticStopSizeNumber(0);
		setMinWeightNumber(0);
		setGrowAutomaticMaxDepth(5);
	}


	// Transient values (kept in memory only)


	public Table getDataTable() {
		return dataTable;
	}

	public void setDataTable(Table dataTable) {
		// Compared by reference, so passing the same table object again does not clear the split
		// report or recompute the sizes, even if its contents changed.
		boolean changedTableRef = this.dataTable != dataTable;
		this.dataTable = dataTable;
		if (changedTableRef) {
			// The cached split report was computed on the previous table, so it is discarded.
			setSplitReport(null);
			// Derive unset absolute sizes from the percentages and clamp set ones to the row count.
			int numberOfRows = dataTable.height();
			if (getGrowAutomaticStopSizeNumber() == 0) {
				// With 2,000 rows and the default 3 percent this gives round(2000 / 100.0 * 3) =
				// 60; Math.round returns a long, hence the int cast.
				setGrowAutomaticStopSizeNumber((int) Math.round(numberOfRows / 100.0 * getGrowAutomaticStopSizePercentage()));
			} else if (getGrowAutomaticStopSizeNumber() > numberOfRows) {
				// A count set earlier for a larger table is lowered to the new row count, for
				// example 5,000 becomes 2,000.
				setGrowAutomaticStopSizeNumber(numberOfRows);
			}
			if (getMinWeightNumber() == 0) {
				// With 2,000 rows and the default 1 percent this gives 20.
				setMinWeightNumber((int) Math.round(numberOfRows / 100.0 * getMinWeightPercentage()));
			} else if (getMinWeightNumber() > numberOfRows) {
				setMinWeightNumber(numberOfRows);
			}
			if (getBonferroniAdjustment() > numberOfRows) {
				// The adjustment is a double but is capped at the row count in the same way.
				setBonferroniAdjustment(numberOfRows);
			}
		}
	}

	public KSSplitReport getSplitReport() {
		return splitReport;
	}

	public void setSplitReport(KSSplitReport splitReport) {
		this.splitReport = splitReport;
	}

	public List<ColumnCardinality> getCardinalityForColumns() {
		return columnCardinalityList;
	}

	public void setColumnCardinalityList(List<ColumnCardinality> columnCardinalityList) {
		this.columnCardinalityList = columnCardinalityList;
	}

	/** The tree settings that the grow and tree settings step edits (kept in memory only). */
	public KSTreeModelSettings getTreeSettings() {
		// Created lazily and then reused, so every caller edits the same instance until this
		// configuration is discarded.
		if (treeSettings == null) {
			treeSettings = new KSTreeModelSettings();
		}
		return treeSettings;
	}

	public boolean isTargetContinuous() {
		return targetContinuous;
	}

	public void setTargetContinuous(boolean targetContinuous) {
		this.targetContinuous = targetContinuous;
	}


	// General

	public String getWorkspaceName() {
		return getSetting("load_data", "workspace_name");
	}

	public void setWorkspaceName(String workspaceName) throws KSEngineWorkspaceInvalidNameException {
		// The name is checked before it is stored; if the check throws, the previous workspace
		// name stays unchanged.
		setSetting("load_data", "workspace_name", KSEngineTools.checkStorageNameValidity(workspaceName));
	}

	public String getDataName() {
		return getSetting("load_data", "data_name");
	}

	public void setDataName(String dataName) {
		setSetting("load_data", "data_name", dataName);
	}

	@Override
	public String getDataOrigin() {
		return getSetting("load_data", "repo_loc_absolute");
	}

	public void setDataOrigin(String dataOrigin) {
		setSetting("load_data", "repo_loc_absolute", dataOrigin);
	}

	public TreeType getTreeType() {
		String treeTypeSetting = getSetting("select_model_and_target", "tree_type");
		if (treeTypeSetting == null) {
			return null;
		} else {
			// valueOf throws IllegalArgumentException if the stored name matches no constant; a
			// missing setting is returned as null instead.
			return TreeType.valueOf(treeTypeSetting);
		}
	}

	public void setSplitSearchMethod(KSTreeClusterMethod splitSearchMethod) {
		setSetting("model_settings", "split_search_method", splitSearchMethod != null ? splitSearchMethod.name() : null);
	}

	public KSTreeClusterMethod getSplitSearchMethod() {
		String splitSearchSetting = getSetting("model_settings", "split_search_method");
		if (splitSearchSetting == null) {
			return null;
		} else {
			return KSTreeClusterMethod.valueOf(splitSearchSetting);
		}
	}

	public int getBisectionSamples(){
		// The getters below parse their stored strings the same way, so a missing or malformed
		// value throws instead of yielding a default.
		return Integer.parseInt(getSetting("model_settings", "bisection_samples"));
	}

	public void setBisectionSamples(int bisectionSamples) {
		setSetting("model_settings", "bisection_samples", String.valueOf(bisectionSamples));
	}

	public void setMeasure(KSTreeMeasure measure) {
		setSetting("model_settings", "measure", measure != null ? measure.name() : null);
	}

	public KSTreeMeasure getMeasure() {
		String measureSetting = getSetting("model_settings", "measure");
		if (measureSetting == null) {
			return null;
		} else {
			return KSTreeMeasure.valueOf(measureSetting);
		}
	}

	public double getContinuousFilterThreshold() {
		return Double.parseDouble(getSetting("model_settings", "cont_filter_threshold"));
	}

	public void setContinuousFilterThreshold(double continuousFilterThreshold) {
		setSetting("model_settings", "cont_filter_threshold", String.valueOf(continuousFilterThreshold));
	}

	public double getDiscreteFilterThreshold() {
		return Double.parseDouble(getSetting("model_settings", "disc_filter_threshold"));
	}

	public void setDiscreteFilterThreshold(double discreteFilterThreshold) {
		setSetting("model_settings", "disc_filter_threshold", String.valueOf(discreteFilterThreshold));
	}

	public double getBonferroniAdjustment() {
		return Double.parseDouble(getSetting("model_settings", "bonferroni_adjustment"));
	}

	public void setBonferroniAdjustment(double bonferroniAdjustment) {
		setSetting("model_settings", "bonferroni_adjustment", String.valueOf(bonferroniAdjustment));
	}

	public void setBonferroniMethod(KSTreeBonferroniMethod method) {
		setSetting("model_settings", "bonferroni_method", method != null ? method.name() : null);
	}

	public KSTreeBonferroniMethod getBonferroniMethod() {
		String bonferroniMethodSetting = getSetting("model_settings", "bonferroni_method");
		if (bonferroniMethodSetting == null) {
			return null;
		} else {
			return KSTreeBonferroniMethod.valueOf(bonferroniMethodSetting);
		}
	}


	public void setSelectedColumns(Map<String, Boolean> selectedColumns) {
		StringJoiner selectedColumnsKeysSetting;
		StringJoiner selectedColumnsValuesSetting;
		if (selectedColumns != null) {
			// Keys and values are added in the same iteration, so the entry at each position in
			// one string belongs to the entry at the same position in the other. For example,
			// {a=true, b=false} is stored as "a␟b" and "true␟false".
			selectedColumnsKeysSetting = new StringJoiner(SPLITTER);
			selectedColumnsValuesSetting = new StringJoiner(SPLITTER);
			selectedColumns.forEach((name, selected) -> {
				selectedColumnsKeysSetting.add(name);
				selectedColumnsValuesSetting.add(selected.toString());
			});
		} else {
			// A null map stores null for both settings, which getSelectedColumns returns as null;
			// an empty map stores two empty strings instead.
			selectedColumnsKeysSetting = null;
			selectedColumnsValuesSetting = null;
		}
		setSetting("model_settings", "selected_columns_keys", selectedColumnsKeysSetting != null ? selectedColumnsKeysSetting.toString() : null);
		setSetting("model_settings", "selected_columns_values", selectedColumnsValuesSetting != null ? selectedColumnsValuesSetting.toString() : null);
	}

	public Map<String, Boolean> getSelectedColumns() {
		String selectedColumnsKeysSetting = getSetting("model_settings", "selected_columns_keys");
		String selectedColumnsValuesSetting = getSetting("model_settings", "selected_columns_values");
		if (selectedColumnsKeysSetting != null && selectedColumnsValuesSetting != null) {
			Map<String, Boolean> map = new HashMap<>();
			// An empty map was saved as two empty strings. Splitting "" would give one empty
			// element and produce a bogus entry, so an empty map is returned here.
			if (selectedColumnsValuesSetting.isEmpty()) {
				return map;
			}
			String[] columnNames = selectedColumnsKeysSetting.split(SPLITTER);
			String[] selected = selectedColumnsValuesSetting.split(SPLITTER);
			for (int i = 0; i < columnNames.length; i++) {
				// Boolean.parseBoolean yields false for anything other than "true" in any letter
				// case. The result is a HashMap, so the saved order is not kept.
				map.put(columnNames[i], Boolean.parseBoolean(selected[i]));
			}
			return map;
		} else {
			// Also reached when only one of the two settings is present.
			return null;
		}
	}

	public void setTreeType(TreeType treeType) {
		setSetting("select_model_and_target", "tree_type", treeType != null ? treeType.name() : null);
	}

	public boolean isAutomaticGrowEnabled() {
		return Boolean.parseBoolean(getSetting("grow_settings", "automatic_grow"));
	}

	public void setAutomaticGrowEnabled(boolean automaticGrowEnabled) {
		setSetting("grow_settings", "automatic_grow", String.valueOf(automaticGrowEnabled));
	}

	public boolean isStoppingCriteriaAsPercentage() {
		return Boolean.parseBoolean(getSetting("grow_settings", "stopping_criteria_as_percentage"));
	}

	public void setStoppingCriteriaAsPercentage(boolean stoppingCriteriaAsPercentage) {
		setSetting("grow_settings", "stopping_criteria_as_percentage", String.valueOf(stoppingCriteriaAsPercentage));
	}

	public double getGrowAutomaticStopSizePercentage() {
		return Double.parseDouble(getSetting("grow_settings", "grow_automatic_stop_size_percentage"));
	}

	public void setGrowAutomaticStopSizePercentage(double growAutomaticStopSizePercentage) {
		setSetting("grow_settings", "grow_automatic_stop_size_percentage", String.valueOf(growAutomaticStopSizePercentage));
	}

	public double getMinWeightPercentage() {
		return Double.parseDouble(getSetting("grow_settings", "min_weight_percentage"));
	}

	public void setMinWeightPercentage(double minWeightPercentage) {
		setSetting("grow_settings", "min_weight_percentage", String.valueOf(minWeightPercentage));
	}

	public int getGrowAutomaticStopSizeNumber() {
		return Integer.parseInt(getSetting("grow_settings", "grow_automatic_stop_size_number"));
	}

	public void setGrowAutomaticStopSizeNumber(int growAutomaticStopSizeNumber) {
		setSetting("grow_settings", "grow_automatic_stop_size_number", String.valueOf(growAutomaticStopSizeNumber));
	}

	public int getMinWeightNumber() {
		return Integer.parseInt(getSetting("grow_settings", "min_weight_number"));
	}

	public void setMinWeightNumber(int minWeightNumber) {
		setSetting("grow_settings", "min_weight_number", String.valueOf(minWeightNumber));
	}

	public int getGrowAutomaticMaxDepth() {
		return Integer.parseInt(getSetting("grow_settings", "grow_automatic_max_depth"));
	}

	public void setGrowAutomaticMaxDepth(int growAutomaticMaxDepth) {
		setSetting("grow_settings", "grow_automatic_max_depth", String.valueOf(growAutomaticMaxDepth));
	}

	public String getModelName() {
		return getSetting("results", "model_name");
	}

	public void setModelName(String modelName) {
		setSetting("results", "model_name", modelName);
	}

	public String getTargetColumn() {
		return getSetting("results", "target_column");
	}

	public void setTargetColumn(String targetColumn) {
		// The previous target must be read before the new one is written, or the comparison would
		// always match.
		String previousTarget = getTargetColumn();
		// Setting the same target again keeps the split report; a null target always clears it.
		if (targetColumn == null || !targetColumn.equals(previousTarget)) {
			setSplitReport(null);
		}
		setSetting("results", "target_column", targetColumn);
	}

	@Override
	public void freeResources() {
		// Only the table and exporter are released; the split report, cardinalities and tree
		// settings stay referenced.
		dataTable = null;
		exporter = null;
	}


	public void setExporter(Callable<IOObject> exporter) {
		this.exporter = exporter;
	}


	@Override
	public Callable<IOObject> getExporter() {
		return exporter;
	}

}
