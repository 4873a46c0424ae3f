/*
 * Builds the function browser for the generate view: a bold heading and a filter field on top, and
 * below them a scrolling list with one collapsible task pane per function group, each holding one
 * panel per function. Typing in the filter sets the name filter on the current
 * FunctionDescriptionModel. The shared observer handles two kinds of notification: a null one
 * rebuilds the list through updateFunctions, and a non-null description is handed to the
 * GenerateViewer's expression. updateExpressionParser swaps in a fresh model filled from a
 * parser's function descriptions. Each rebuild decides which groups open expanded from the filter
 * text and the number of matching functions.
 */
package com.solrevex.extension.modelsimulator.preparation.generate;

import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameTransferHandler;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ClearFieldAction;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.properties.FunctionDescriptionModel;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.FilterListener;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.expression.ExpressionParser;
import com.solrevex.tools.expression.FunctionDescription;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.apache.commons.text.WordUtils;
import org.jdesktop.swingx.JXTaskPane;

class GenerateFunctionPanel extends JPanel {

	private static final long serialVersionUID = -4925793596660456199L;
	/**
	 * Also used for the task pane backgrounds and borders, the list panel and the gap below it, so
	 * the list area reads as one gray block.
	 */
	private static final Color LIGHTER_GRAY = Colors.WINDOW_BACKGROUND;
	private static final Color COLOR_TITLE_TASKPANE_BACKGROUND = ChartTools.NEUTRAL_LIGHTEST2_COLOR;
	/**
	 * Upper bound on matching functions for which every group is expanded. For example, 15 matches
	 * across three groups show all of them open, while 16 leave them collapsed unless there is a
	 * single group or a perfect name match.
	 */
	private static final int MAX_NMBR_FUNCTIONS_SHOWN = 15;
	/**
	 * The leading space indents the message slightly from the list's left edge.
	 */
	private static final String MESSAGE_NO_RESULTS = " " + I18N.getGUILabel("turbo_prep.generate.no_results");
	private static final int WIDTH_FUNCTION_SEARCH_FIELD = 300;
	private static final int HEIGHT_SEARCH_FIELD = 24;
	/**
	 * Both size getters return this width, so the panel's width stays fixed whatever its content
	 * asks for; only the height follows the layout.
	 */
	private static final int MIN_WIDTH = 570;

	/**
	 * One instance is registered on the model and on every function description panel, so it
	 * handles both list refreshes and function picks.
	 */
	private class PrivateModelObserver implements Observer<FunctionDescription> {

		PrivateModelObserver() {
			super();
		}

		@Override
		public void update(final Observable<FunctionDescription> observable, final FunctionDescription arg) {
			// A non-null argument is a chosen function, passed with its display name to the
			// viewer's expression; a null notification rebuilds the whole list from the model's
			// current filtered content.
			if (arg != null) {
				generateViewer.addToExpression(arg.getDisplayName(), arg);
			} else {
				updateFunctions();
			}
		}

	}

	private final FilterTextField functionsFilterField = new FilterTextField(12);

	/**
	 * Not final because updateExpressionParser replaces it; the filter listener and
	 * updateFunctions read the field on each call, so they always work on the current instance.
	 */
	private FunctionDescriptionModel functionModel = new FunctionDescriptionModel();

	private final PrivateModelObserver functionObserver = new PrivateModelObserver();

	private final FilterListener filterFunctionsListener = value -> functionModel.setFilterNameString(value);

	private final JPanel functionsPanel = new JPanel();

	/**
	 * Reused by every rebuild for functionsPanel; removeAll clears the components but this layout
	 * instance stays.
	 */
	private final GridBagLayout functionsLayout = new GridBagLayout();

	private final ColumnNameTransferHandler columnNameTransferHandler;
	private final GenerateViewer generateViewer;

	GenerateFunctionPanel(final GenerateViewer generateViewer, final ColumnNameTransferHandler columnNameTransferHandler) {
		super();
		this.generateViewer = generateViewer;
		this.columnNameTransferHandler = columnNameTransferHandler;
		initGui();
	}

	private void initGui() {
		setLayout(new BorderLayout());
		setBackground(Color.white);

		// UIManager defaults are global, so these colors apply to every JXTaskPane created
		// afterwards, including the ones updateFunctions builds, not just to this panel's.
		UIManager.put("TaskPane.background", LIGHTER_GRAY);
		UIManager.put("TaskPane.titleOver", SwingTools.SOLREVEX_X_TEAL_DARK);
		UIManager.put("TaskPane.specialTitleOver", SwingTools.SOLREVEX_X_TEAL_DARK);
		UIManager.put("TaskPane.borderColor", LIGHTER_GRAY);
		UIManager.put("TaskPane.foreground", Color.black);
		UIManager.put("TaskPane.titleForeground", Color.black);
		UIManager.put("TaskPane.specialTitleForeground", Color.black);
		UIManager.put("TaskPane.specialTitleBackground", COLOR_TITLE_TASKPANE_BACKGROUND);
		UIManager.put("TaskPane.titleBackgroundGradientStart", COLOR_TITLE_TASKPANE_BACKGROUND);
		UIManager.put("TaskPane.titleBackgroundGradientEnd", COLOR_TITLE_TASKPANE_BACKGROUND);

		// New Panel
		JPanel functionPanel = new JPanel();
		functionPanel.setBackground(Color.white);
		// This local layout serves the header-and-list panel and is separate from the
		// functionsLayout field used for the task pane list.
		GridBagLayout functionsLayout = new GridBagLayout();
		functionPanel.setLayout(functionsLayout);
		GridBagConstraints functionsC = new GridBagConstraints();

		functionsC.insets = new Insets(0, 6, 6, 6);
		functionsC.gridy = 0;
		functionsC.gridx = 0;

		functionsC.anchor = GridBagConstraints.NORTHWEST;
		JLabel functionNameLabel = new JLabel(I18N.getGUILabel("turbo_prep.generate.panel.functions"));
		functionNameLabel.setFont(functionNameLabel.getFont().deriveFont(Font.BOLD, 14f));
		functionNameLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		functionPanel.add(functionNameLabel, functionsC);

		functionsC.insets = new Insets(0, 0, 6, 6);
		// Second column of the first row, anchored bottom right, opposite the heading.
		functionsC.gridx++;

		functionsC.anchor = GridBagConstraints.SOUTHEAST;
		functionsFilterField.addFilterListener(filterFunctionsListener);
		functionsFilterField
				.setToolTipText(I18N.getGUILabel("turbo_prep.generate.panel.function_filter_field.tip"));

		TextFieldWithAction textField = ClearFieldAction.generateClearActionField(functionsFilterField,
				functionsFilterField::clearFilter);

		textField.setMinimumSize(new Dimension(WIDTH_FUNCTION_SEARCH_FIELD, HEIGHT_SEARCH_FIELD));
		textField.setPreferredSize(new Dimension(WIDTH_FUNCTION_SEARCH_FIELD, HEIGHT_SEARCH_FIELD));
		textField.setMaximumSize(new Dimension(WIDTH_FUNCTION_SEARCH_FIELD, HEIGHT_SEARCH_FIELD));
		functionPanel.add(textField, functionsC);

		// Builds the first list from the model created at field initialisation, which has no
		// observer attached yet; the real content arrives through updateExpressionParser.
		updateFunctions();

		JPanel outerFunctionPanel = new JPanel();
		outerFunctionPanel.setBackground(Color.white);
		outerFunctionPanel.setLayout(new GridBagLayout());
		GridBagConstraints outerFunctionC = new GridBagConstraints();
		outerFunctionC.gridwidth = GridBagConstraints.REMAINDER;
		outerFunctionC.fill = GridBagConstraints.HORIZONTAL;
		outerFunctionC.weightx = 1;
		outerFunctionC.weighty = 1;
		outerFunctionC.anchor = GridBagConstraints.NORTHWEST;

		functionsPanel.setBackground(LIGHTER_GRAY);

		outerFunctionPanel.add(functionsPanel, outerFunctionC);
		// functionsPanel only fills horizontally and is anchored top left, so it keeps its
		// preferred height at the top. The gray gap panel added next fills the remaining height of
		// the viewport.
		outerFunctionC.fill = GridBagConstraints.BOTH;

		JPanel gapPanel2 = new JPanel();
		gapPanel2.setBackground(LIGHTER_GRAY);
		outerFunctionPanel.add(gapPanel2, outerFunctionC);
		outerFunctionPanel.setBackground(LIGHTER_GRAY);

		JScrollPane functionsScrollPane = new ExtendedJScrollPane(outerFunctionPanel);
		functionsScrollPane.setBackground(Color.white);
		functionsScrollPane.getViewport().setBackground(Color.white);
		functionsScrollPane.setBorder(null);
		// An always-present vertical scrollbar keeps the viewport width constant when expanding or
		// collapsing groups changes the list's height.
		functionsScrollPane.setVerticalScrollBarPolicy(ExtendedJScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		functionsC.gridx = 0;
		functionsC.gridy++;

		functionsC.fill = GridBagConstraints.BOTH;
		functionsC.weightx = 1;
		functionsC.weighty = 1;
		functionsC.insets = new Insets(0, 6, 6, 6);
		// The scroll pane spans both header columns and takes all extra space in both directions.
		functionsC.gridwidth = 2;
		functionsC.anchor = GridBagConstraints.NORTH;
		functionPanel.add(functionsScrollPane, functionsC);

		add(functionPanel, BorderLayout.CENTER);
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension superDim = super.getMinimumSize();
		return new Dimension(MIN_WIDTH, superDim.height);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension superDim = super.getPreferredSize();
		return new Dimension(MIN_WIDTH, superDim.height);
	}

	/**
	 * The filter is cleared before the model is replaced. The shared observer is then attached to
	 * the new model before its content is added and the list is rebuilt. The parser must be
	 * non-null, because its expression context is read directly.
	 */
	void updateExpressionParser(final ExpressionParser parser) {
		functionsFilterField.clearFilter();

		functionModel = new FunctionDescriptionModel();
		functionModel.addObserver(functionObserver, false);
		functionModel.addContent(parser.getExpressionContext().getFunctionDescriptions());
		updateFunctions();
	}

	private void updateFunctions() {
		// Every rebuild starts from an empty list, so the task panes and their expanded state are
		// recreated from the model each time.
		functionsPanel.removeAll();
		functionsPanel.setLayout(functionsLayout);

		Map<String, JXTaskPane> functionCategoryTaskPanes = new HashMap<>();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;

		gbc.gridx = 0;
		gbc.gridy = 0;
		int totalFunctionCount = 0;

		Map<String, List<FunctionDescription>> filteredModel = functionModel.getFilteredModel();

		String filterName = functionModel.getFilterNameString();
		// Perfect-match checks only run when a filter string is set.
		boolean searchStringGiven = !filterName.isEmpty();
		for (String functionGroup : filteredModel.keySet()) {

			boolean perfectMatch = false;
			JXTaskPane functionCategoryTaskPane = new JXTaskPane();
			functionCategoryTaskPane.setName(functionGroup);
			// This is the per-group filtered list; its size feeds the total used by the expand-all
			// rule after the loop.
			List<FunctionDescription> list = functionModel
					.getFilteredModel(functionGroup);

			totalFunctionCount += list.size();

			for (FunctionDescription function : list) {
				GenerateFunctionDescriptionPanel funcDescPanel = new GenerateFunctionDescriptionPanel(function);
				funcDescPanel.registerObserver(functionObserver);
				funcDescPanel.setColumnNameTransferHandler(columnNameTransferHandler);
				functionCategoryTaskPane.add(funcDescPanel);

				// Once a group has a perfect match, its remaining functions are only added and are
				// not compared again.
				if (!perfectMatch && searchStringGiven) {

					// Compares the filter case-insensitively with the name before the first '('
					// and with the full display name. For example, the filter "ABS" matches the
					// display name "abs(x)" through its prefix "abs" and opens that group.
					String functionName = function.getDisplayName().split("\\(")[0];
					if (!filterName.toLowerCase(Locale.ENGLISH).equals(functionName.toLowerCase(Locale.ENGLISH))
							&& !filterName.toLowerCase(Locale.ENGLISH)
							.equals(function.getDisplayName().toLowerCase(Locale.ENGLISH))) {
						continue;
					} else {
						perfectMatch = true;
					}
				}
			}

			functionCategoryTaskPane.setTitle(WordUtils.capitalize(functionGroup));
			functionCategoryTaskPane.setAnimated(false);
			// expand the category if it is the only one, collapse it otherwise
			if (filteredModel.keySet().size() == 1) {
				functionCategoryTaskPane.setCollapsed(false);
			} else {
				functionCategoryTaskPane.setCollapsed(true);
			}
			// overrides this for perfect matches
			if (perfectMatch) {
				functionCategoryTaskPane.setCollapsed(false);
			}

			functionCategoryTaskPanes.put(functionGroup, functionCategoryTaskPane);

			// ipady adds 10 pixels to each task pane's height within the grid, and the growing
			// gridy gives each pane its own row.
			gbc.ipady = 10;
			functionsPanel.add(functionCategoryTaskPane, gbc);
			gbc.gridy++;
		}

		// Runs after all groups are built and overrides every collapse decision above; for
		// example, 6 + 5 + 4 = 15 matches expands all three groups.
		if (totalFunctionCount <= MAX_NMBR_FUNCTIONS_SHOWN) {
			for (JXTaskPane taskPane : functionCategoryTaskPanes.values()) {
				taskPane.setCollapsed(false);
			}
		}

		// With no groups, gridy is still 0, so the message takes the first row of the emptied
		// list.
		if (filteredModel.isEmpty()) {
			gbc.ipady = 10;
			functionsPanel.add(new JLabel(MESSAGE_NO_RESULTS), gbc);
		}
		// Re-lays out the list after removeAll and the new adds.
		functionsPanel.revalidate();
	}
}
