/*
 * Offers a sort step for a single selected column: the user picks ascending or descending in a
 * combo box, and getOperator turns that choice into a configured Sorting operator. The operator is
 * wrapped in a SimpleDataPathOperator together with a readable note and a usage statistics entry.
 * The combo box lives as long as the transformation and is re-added, and reset to ascending, each
 * time the parameter panel is rebuilt.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SortedExampleSet;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.preprocessing.filter.Sorting;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

class SortTransformation extends Transformation {

	private static final long serialVersionUID = 7200585549803925887L;

	enum Direction {
		ASCENDING,
		DESCENDING;

		@Override
		public String toString() {
			// Supplies the localized label shown in the combo box; getOperator also lowercases it
			// for the operator note.
			if (this == ASCENDING) {
				return I18N.getGUILabel("turbo_prep.transformation.sort.ascending");
			} else {
				return I18N.getGUILabel("turbo_prep.transformation.sort.descending");
			}
		}
	};

	private final JComboBox<Direction> sortingDirection = new JComboBox<Direction>(Direction.values()) {
		private static final long serialVersionUID = 4852668075919147311L;
		// The preferred height is raised by this many pixels and the width is left as is, e.g. a
		// default height of 20 becomes 24.
		private static final int HEIGHT_INCREASE = 4;

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + HEIGHT_INCREASE);
		}

	};

	SortTransformation() {
		super("turbo_prep.transformation.sort");
	}

	@Override
	public boolean checkIfApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		// Exactly one column is required, because getOperator sorts by selectedColumns.get(0)
		// alone; zero or several columns make the step inapplicable.
		return selectedColumns.size() == 1;
	}

	@Override
	public String getExplanationIfNotApplicable(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) {
		return I18N.getGUILabel("turbo_prep.transformation.sort.explanation");
	}

	@Override
	public void addParameterComponents(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics statistics, JPanel parameterPanel, GridBagConstraints parameterC) {
		// Resetting on each rebuild keeps an earlier choice from carrying over to a new selection.
		sortingDirection.setSelectedIndex(0); // Default: Ascending
		parameterPanel.add(sortingDirection, parameterC);
	}

	@Override
	public SimpleDataPathOperator getOperator(List<SelectedColumn> selectedColumns, ExampleSet currentExampleSet,
			PreparationStatistics currentStatistics) throws OperatorCreationException {
		Operator sortOperator = OperatorService.createOperator(Sorting.class);

		Direction direction = (Direction) sortingDirection.getSelectedItem();
		// With no selection the method returns null, which tells the caller to do nothing; the
		// operator created above is then dropped.
		if (direction == null) {
			return null;
		}

		String attributeName = selectedColumns.get(0).getAttributeName();
		sortOperator.setParameter("attribute_name", attributeName);

		switch (direction) {
		case ASCENDING:
			// Index 0 of SORTING_DIRECTIONS is used for ascending and index 1 for descending.
			sortOperator.setParameter("sorting_direction", SortedExampleSet.SORTING_DIRECTIONS[0]);
			break;
		case DESCENDING:
			sortOperator.setParameter("sorting_direction", SortedExampleSet.SORTING_DIRECTIONS[1]);
			break;
		default:
		}

		List<UsageStatisticsEntry> usageStats = new LinkedList<>();
		// Logs the enum constant name, e.g. "DESCENDING", so the statistics do not depend on the
		// UI language.
		usageStats.add(new UsageStatisticsEntry("direction", direction.name()));

		// For a column "age" sorted descending, the note reads "Sort age (" plus the lowercased
		// localized label plus ")".
		return new SimpleDataPathOperator(getName(), sortOperator,
				"Sort " + attributeName + " (" + direction.toString().toLowerCase() + ")", new LinkedList<>(),
				usageStats);
	}

}
