package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The {@code PivotUtility} contains utility functions for pivot tables.
 *
 */
enum PivotUtility {
	/**
	 * No constants, so the type cannot be instantiated and only serves as a holder for static
	 * helpers.
	 */
	;

	/**
	 * Add actions for adding and removing filters to the group by columns.
	 * @param popupMenu the context menu
	 * @param columnNumber the column to get the actions for
	 * @param pivotViewer the pivot viewer
	 */
	static void addFilterActions(JPopupMenu popupMenu, int columnNumber, PivotViewer pivotViewer) {
		List<SelectedColumn> groupingColumns = pivotViewer.getGroupingColumns();
		// add grouping filter menu entries
		if (groupingColumns != null && columnNumber < groupingColumns.size()) {
			SelectedColumn groupingColumn = groupingColumns.get(columnNumber);
			popupMenu.addSeparator();
			// grouping filters
			if (pivotViewer.getGroupingFilter(groupingColumn) == null) {
				JMenuItem addFilterItem = new JMenuItem(I18N.getGUILabel("model_explorer.action.add_filter"));
				popupMenu.add(addFilterItem);
				addFilterItem.addActionListener(event ->
						PivotPanel.createAddFilterDialog(groupingColumn.getAttributeName(),
								(pivotFilter) -> pivotViewer.addGroupingFilter(groupingColumn, pivotFilter),
								pivotViewer.getOriginalExampleSet(), pivotViewer.getOriginalStatistics()));
			} else {
				JMenuItem removeFilterItem = new JMenuItem(I18N.getGUILabel("model_explorer.action.delete_filter"));
				popupMenu.add(removeFilterItem);
				removeFilterItem.addActionListener(event -> {
					pivotViewer.removeGroupingFilter(groupingColumn);
					popupMenu.setVisible(false);
				});
			}
		}
	}

	/**
	 * Add actions for the different agg. functions to the aggregation columns.
	 * @param popupMenu the context menu
	 * @param aggregationAttribute the aggregation attribute under the mouse
	 * @param pivotViewer the pivot viewer
	 */
	static void addAggregationFunctionActions(JPopupMenu popupMenu, AggregationAttribute aggregationAttribute, PivotViewer pivotViewer) {
		if (aggregationAttribute != null) {
			popupMenu.addSeparator();
			List<String> applicableFunctions = AggregationFunctionManager.getFunctionsForType(aggregationAttribute.getOriginalValueType());
			for (String function : applicableFunctions) {
				// An entry is enabled only when PivotPanel reports the function as unused for this
				// attribute among the current aggregate columns.
				boolean changeFunctionEnabled = PivotPanel.isFunctionUnused(function, aggregationAttribute.getName(), pivotViewer.getAggregateColumns());
				// Declared inside the loop so each action captures its own function value.
				class ChangeFunctionAction extends AbstractAction {
					private ChangeFunctionAction() {
						super(function);
						putValue(SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.pivot.action.change_agg_fnc.tip", function));
					}

					@Override
					public void actionPerformed(ActionEvent e) {
						pivotViewer.getPivotPanel().changeAggregationFunction(aggregationAttribute, function);
					}
				}
				addActionToPopupMenu(new ChangeFunctionAction(), popupMenu, changeFunctionEnabled);
			}
		}
	}

	/**
	 * Adds an filter action to the popup menu.
	 *
	 * @param popupMenu the menu
	 * @param i18nKey the i18n key for the action
	 * @param l the actions to perform when the menu item is clicked
	 */
	static void addFilterAction(JPopupMenu popupMenu, final String i18nKey, final ActionListener l) {
		// Passes a null attribute name through to the label lookup.
		addFilterAction(popupMenu, i18nKey, null, l);
	}

	/**
	 * Adds an filter action for the given attribute to the popup menu.
	 *
	 * @param popupMenu     the menu
	 * @param i18nKey       the i18n key for the action
	 * @param attributeName the name of the attribute
	 * @param l             the actions to perform when the menu item is clicked
	 */
	static void addFilterAction(JPopupMenu popupMenu, final String i18nKey, String attributeName, final ActionListener l) {
		JMenuItem filterItem = new JMenuItem(I18N.getGUILabel(i18nKey, attributeName));
		popupMenu.add(filterItem);
		filterItem.addActionListener(l);
	}

	/**
	 * Adds the given action to the popup menu.
	 *
	 * @param action  the action
	 * @param popupMenu the menu
	 * @param enabled   whether the menu item should be enabled
	 */
	static void addActionToPopupMenu(AbstractAction action, JPopupMenu popupMenu, boolean enabled) {
		JMenuItem item = new JMenuItem(action);
		item.setForeground(WebButton.NORMAL_FONT_COLOR);
		// Every item added here closes the menu when it is clicked.
		item.addActionListener(e1 -> popupMenu.setVisible(false));
		item.setEnabled(enabled);
		popupMenu.add(item);
	}
}
