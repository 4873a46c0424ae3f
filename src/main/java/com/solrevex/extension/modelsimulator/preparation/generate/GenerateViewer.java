package com.solrevex.extension.modelsimulator.preparation.generate;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperationException;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.UsageStatisticsEntry;
import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameTransferHandler;
import com.solrevex.extension.modelsimulator.preparation.columndrag.ExpressionColumnNameDropTarget;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ClearFieldAction;
import com.solrevex.extension.modelsimulator.ui.DataInfoLine;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.features.construction.AttributeConstruction;
import com.solrevex.tools.FontTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.expression.Constant;
import com.solrevex.tools.expression.ExampleResolver;
import com.solrevex.tools.expression.ExpressionException;
import com.solrevex.tools.expression.ExpressionParser;
import com.solrevex.tools.expression.ExpressionParserBuilder;
import com.solrevex.tools.expression.ExpressionParserModule;
import com.solrevex.tools.expression.ExpressionRegistry;
import com.solrevex.tools.expression.Function;
import com.solrevex.tools.expression.FunctionDescription;
import com.solrevex.tools.expression.internal.antlr.FunctionExpressionLexer;
import com.solrevex.tools.expression.internal.antlr.FunctionExpressionParser;
import com.solrevex.tools.expression.internal.antlr.FunctionExpressionParserBaseListener;
import com.solrevex.tools.expression.internal.function.statistical.Random;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * The generate viewer in the center of the generate panel
 *
 */
class GenerateViewer extends JPanel {

	// UID
	private static final long serialVersionUID = -5752449376808845457L;

	// prefix for resource path
	private static final String RESOURCE_PREFIX = "com/solrevex/extension/modelsimulator/resources/turbo_prep/";

	// Card ids of table and error view
	private static final String TABLE_VIEW = "table";
	private static final String ERROR_VIEW = "error";

	// warnings
	private static final String EMPTY_NAME_WARNING = I18N.getGUILabel("turbo_prep.generate.viewer.warning.empty_name");
	private static final String DUPLICATE_NAME_WARNING = I18N.getGUILabel("turbo_prep.generate.viewer.warning.duplicate_name");
	private static final String EMPTY_FORMULA_WARNING = I18N.getGUILabel("turbo_prep.generate.viewer.warning.empty_formula");
	private static final String UPDATE_WARNING = I18N.getGUILabel("turbo_prep.generate.viewer.warning.update");

	// icons for drag and drop (plus button)
	private static final Icon PLUS_ICON;
	static {
		URL groupingURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX, "add_data_pivot_icon_16.png");
		PLUS_ICON = new ImageIcon(groupingURL);
	}
	private static final Icon PLUS_HIGHLIGHT_ICON;
	static {
		URL groupingHighlightURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX, "add_data_highlight_icon_16.png");
		PLUS_HIGHLIGHT_ICON = new ImageIcon(groupingHighlightURL);
	}

	/** Label and field for the name of the generated column */
	private JLabel nameWarningLabel;
	private JTextField nameField;

	/** Components for entering the formula, including helper / warning for invalid formulas */
	private ExpressionColumnNameDropTarget formulaArea;
	private JLabel formulaWarningArea;

	/** The function & constants panels on the right side */
	private GenerateFunctionPanel generateFunctionPanel;
	private GenerateConstantsPanel generateConstantsPanel;

	/** The parser used to check formula input */
	private ExpressionParser parser;

	/** The preview table */
	private JPanel dataTablePanel;
	private CardLayout dataTableLayout;
	private GenerateTable dataTable;
	private DataInfoLine dataInfoLine;
	private ExampleSet originalExampleSet;

	/**
	 * The generate panel in which this viewer is contained
	 */
	private final GeneratePanel generatePanel;

	/** If available, a reference to the last generate operator and the result example set of it */
	private SimpleDataPathOperator lastDataPathOperator;
	private ExampleSet lastExampleSet;

	/**
	 * Creates a new generate viewer
	 *
	 * @param generatePanel
	 * 		the generate panel in which this viewer is contained
	 * @param transferHandler
	 * 		the transfer handler for drag & drop actions
	 */
	GenerateViewer(GeneratePanel generatePanel, ColumnNameTransferHandler transferHandler) {
		// Must be set before initGUI, because the listeners installed there call back into the
		// generate panel.
		this.generatePanel = generatePanel;
		initGUI(transferHandler);
	}

	/**
	 * Initializes the generate viewer
	 *
	 * @param transferHandler
	 * 		the transfer handler for drag & drop actions
	 */
	private void initGUI(ColumnNameTransferHandler transferHandler) {
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

		// name and expression panel
		JPanel nameAndExpressionPanel = getNameAndExpressionPanel(transferHandler);

		// function & constants panel in the top right
		generateFunctionPanel = new GenerateFunctionPanel(this, transferHandler);
		generateConstantsPanel = new GenerateConstantsPanel(this, transferHandler);

		// layout the three components containing the elements in a grid bag
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 40);
		c.weightx = 0.8;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		// The name and expression panel spans both rows on the left; functions take 65% and
		// constants 35% of the height on the right.
		c.gridheight = 2;
		add(nameAndExpressionPanel, c);
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 0.2;
		c.weighty = 0.65;
		c.gridx = 1;
		c.gridy = 0;
		c.gridheight = 1;
		add(generateFunctionPanel, c);
		c.insets = new Insets(0, 0, 20, 0);
		c.weightx = 0.2;
		c.weighty = 0.35;
		c.gridx = 1;
		c.gridy = 1;
		c.gridheight = 1;
		add(generateConstantsPanel, c);

		// check state: not ready for operator creation in the beginning
		checkUpdateButtonState();
	}

	/**
	 * Generates the panel on the left side containing the name and expression fields
	 *
	 * @param transferHandler
	 * 		the transfer handler for drag & drop actions
	 * @return the name and expression panel
	 */
	private JPanel getNameAndExpressionPanel(ColumnNameTransferHandler transferHandler) {

		// panel for name & expression configuration
		JPanel nameAndExpressionPanel = new JPanel(new GridBagLayout());
		nameAndExpressionPanel.setBackground(Color.WHITE);
		GridBagConstraints nameC = new GridBagConstraints();
		nameC.fill = GridBagConstraints.BOTH;
		nameC.weighty = 0;
		nameC.anchor = GridBagConstraints.NORTHWEST;
		nameC.insets = new Insets(0, 0, 0, 0);

		// header name label and eventually a warning label (e.g.: invalid name at the moment)
		JLabel nameLabel = new JLabel(I18N.getGUILabel("turbo_prep.generate.viewer.name"));
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 14f));
		nameLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		// RELATIVE puts the label just before the last cell of the row; the next component with
		// REMAINDER ends the row.
		nameC.gridwidth = GridBagConstraints.RELATIVE;
		nameC.weightx = 0;
		nameAndExpressionPanel.add(nameLabel, nameC);

		// name text field with clear button
		nameField = new FilterTextField(50);
		nameField.setText("");
		nameField.setToolTipText(I18N.getGUILabel("turbo_prep.generate.viewer.name.tip"));
		SwingTools.setPrompt(I18N.getGUILabel("turbo_prep.generate.viewer.name.new"), nameField);
		nameField.setTransferHandler(transferHandler);

		// update the name check
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkIfNameIsValid();
				checkUpdateButtonState();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				checkIfNameIsValid();
				checkUpdateButtonState();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				checkIfNameIsValid();
				checkUpdateButtonState();
			}
		});

		// update the expression if [CTRL]+[ENTER] is pressed
		nameField.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Only Ctrl alone counts: with Shift or Alt also held, the modifier mask differs
				// and nothing happens. Key code 10 is KeyEvent.VK_ENTER.
				if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getExtendedKeyCode() == 10 && checkIfReadyForGeneration()) {
					updateTable();
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});

		TextFieldWithAction nameActionField = ClearFieldAction.generateClearActionField(nameField, () -> {
			// Clearing the field restores the empty-name warning right away.
			nameWarningLabel.setText(EMPTY_NAME_WARNING);
			nameWarningLabel.setForeground(ChartTools.WARNING_COLOR);
		});
		nameC.gridwidth = GridBagConstraints.REMAINDER;
		nameC.weightx = 1;
		nameAndExpressionPanel.add(nameActionField, nameC);

		// add warning text for empty and invalid names of the column to generate
		nameC.gridwidth = GridBagConstraints.RELATIVE;
		nameC.weightx = 0;
		nameC.insets = new Insets(1, 0, 0, 0);
		nameAndExpressionPanel.add(Box.createHorizontalGlue(), nameC);
		nameWarningLabel = new JLabel(EMPTY_NAME_WARNING);
		nameWarningLabel.setForeground(ChartTools.WARNING_COLOR);
		nameWarningLabel.setFont(FontTools.getFont("Monospaced", Font.PLAIN, 12));
		nameC.gridwidth = GridBagConstraints.REMAINDER;
		nameC.weightx = 1;
		nameAndExpressionPanel.add(nameWarningLabel, nameC);

		// expression text area with helper label on the right
		JLabel formulaLabel = new JLabel(I18N.getGUILabel("turbo_prep.generate.viewer.formula"));
		formulaLabel.setFont(formulaLabel.getFont().deriveFont(Font.BOLD, 14f));
		formulaLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		nameC.insets = new Insets(16, 0, 0, 0);
		nameC.gridwidth = GridBagConstraints.RELATIVE;
		nameC.weightx = 0;
		nameC.weighty = 0.4;
		nameAndExpressionPanel.add(formulaLabel, nameC);
		formulaArea = new ExpressionColumnNameDropTarget(5, 100, ChartTools.TABLE_ALTERNATIVE3_COLOR, PLUS_ICON,
				PLUS_HIGHLIGHT_ICON);
		formulaArea.setToolTipText(I18N.getGUILabel("turbo_prep.generate.viewer.formula.tip"));
		formulaArea.setTransferHandler(transferHandler);
		transferHandler.addDropTarget(formulaArea);
		// Inserts the dropped column as "[name]" at the drop index and puts the caret after it.
		// Dropping "age" at index 4 inserts 5 characters and leaves the caret at 9.
		formulaArea.addColumnDropListener((selectedColumn, dropLocation) -> {
			if (dropLocation instanceof JTextComponent.DropLocation) {
				JTextComponent.DropLocation textDropLocation = (JTextComponent.DropLocation) dropLocation;
				int index = textDropLocation.getIndex();
				String insertString = "[" + selectedColumn.getAttributeName() + "]";
				formulaArea.requestFocusInWindow();
				formulaArea.insert(insertString, index);
				formulaArea.setCaretPosition(index + insertString.length());
			}
		});

		// update the check if the expression is valid
		formulaArea.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkIfExpressionIsValid();
				checkUpdateButtonState();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				checkIfExpressionIsValid();
				checkUpdateButtonState();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				checkIfExpressionIsValid();
				checkUpdateButtonState();
			}
		});

		// update the expression if [CTRL]+[ENTER] is pressed
		formulaArea.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				// Same rule as the name field: exactly Ctrl plus Enter (key code 10) starts a
				// preview, and only when name and formula are valid.
				if (e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK && e.getExtendedKeyCode() == 10 && checkIfReadyForGeneration()) {
					updateTable();
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}
		});

		// insert formula area
		nameC.gridwidth = GridBagConstraints.REMAINDER;
		nameC.weightx = 1;
		nameC.weighty = 0.4;
		nameAndExpressionPanel.add(formulaArea, nameC);

		// add warning text for empty and invalid expressions to generate
		nameC.gridwidth = GridBagConstraints.RELATIVE;
		nameC.weightx = 0;
		nameC.weighty = 0;
		nameC.insets = new Insets(1, 0, 10, 0);
		nameAndExpressionPanel.add(Box.createHorizontalGlue(), nameC);

		formulaWarningArea = new JLabel();
		formulaWarningArea.setFont(FontTools.getFont("Monospaced", Font.PLAIN, 12));
		formulaWarningArea.setAlignmentX(2.0F);
		formulaWarningArea.setOpaque(false);
		formulaWarningArea.setBorder(BorderFactory.createEmptyBorder());
		formulaWarningArea.setForeground(ChartTools.WARNING_COLOR);
		formulaWarningArea.setText(EMPTY_FORMULA_WARNING);
		// Equal preferred and minimum sizes keep the area's height fixed for short and long
		// messages alike.
		formulaWarningArea.setPreferredSize(new Dimension(400, 45));
		formulaWarningArea.setMinimumSize(new Dimension(400, 45));
		nameC.gridwidth = GridBagConstraints.REMAINDER;
		nameC.weightx = 1;
		nameC.insets = new Insets(2, 0, 10, 0);
		nameAndExpressionPanel.add(formulaWarningArea, nameC);

		// header preview label and update button
		JLabel previewLabel = new JLabel(I18N.getGUILabel("turbo_prep.generate.viewer.preview"));
		previewLabel.setFont(previewLabel.getFont().deriveFont(Font.BOLD, 14f));
		previewLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		nameC.gridwidth = GridBagConstraints.RELATIVE;
		nameC.weightx = 0;
		nameC.weighty = 0.6;
		nameAndExpressionPanel.add(previewLabel, nameC);

		// preview panel (button + data table)
		JPanel previewPanel = new JPanel(new BorderLayout());

		// button panel and button for updating
		class UpdatePreviewAction extends IconAction {

			private static final long serialVersionUID = -2441033910940853084L;

			private UpdatePreviewAction() {
				super(I18N.getGUILabel("turbo_prep.generate.viewer.preview.button"), "refresh_icon_16.png", "refresh_highlight_icon_16.png",
						"refresh_disabled_icon_16.png", "refresh_white_icon_16.png");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// update log
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_GENERATE_UPDATE_PREVIEW);

				updateTable();
			}
		}
		updateButton = new WebButton(new UpdatePreviewAction());
		updateButton.setToolTipText(I18N.getGUILabel("turbo_prep.generate.viewer.preview.tip"));
		JPanel updateButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		updateButtonPanel.setBackground(Color.WHITE);
		updateButtonPanel.add(updateButton);
		// Starts white on white, that is hidden, until a valid formula makes it visible.
		updateWarningLabel = new JLabel(UPDATE_WARNING);
		updateWarningLabel.setForeground(Color.WHITE);
		updateWarningLabel.setFont(FontTools.getFont("Monospaced", Font.PLAIN, 12));
		updateButtonPanel.add(updateWarningLabel);
		previewPanel.add(updateButtonPanel, BorderLayout.NORTH);

		// preview table and error card layout panel
		dataTablePanel = new JPanel();
		dataTableLayout = new CardLayout();
		dataTablePanel.setLayout(dataTableLayout);

		// data table view
		JPanel dataTableInfoPanel = new JPanel(new BorderLayout());
		dataTableInfoPanel.setBackground(Color.WHITE);
		dataTable = new GenerateTable();
		dataTable.setBackground(Color.WHITE);
		dataTable.getTableHeader().setBackground(Color.WHITE);
		ExtendedJScrollPane dataTablePane = new ExtendedJScrollPane(dataTable);
		dataTablePane.setBorder(null);
		dataTablePane.setBackground(Color.WHITE);
		dataTablePane.getViewport().setBackground(Color.WHITE);
		dataTableInfoPanel.add(dataTablePane, BorderLayout.CENTER);
		dataInfoLine = new DataInfoLine();
		dataTableInfoPanel.add(dataInfoLine, BorderLayout.SOUTH);
		dataTablePanel.add(dataTableInfoPanel, TABLE_VIEW);

		// add error view
		JPanel errorPanel = new JPanel(new GridBagLayout());
		errorPanel.setBackground(Color.WHITE);
		JLabel errorMessageLabel = new JLabel(I18N.getGUILabel("turbo_prep.generate.viewer.error"), SwingConstants.CENTER);
		errorMessageLabel.setForeground(ChartTools.NEUTRAL_LIGHT_COLOR);
		errorMessageLabel.setFont(errorMessageLabel.getFont().deriveFont(Font.BOLD, 20f));
		errorPanel.add(errorMessageLabel);
		dataTablePanel.add(errorPanel, ERROR_VIEW);

		dataTableLayout.show(dataTablePanel, TABLE_VIEW);
		previewPanel.add(dataTablePanel, BorderLayout.CENTER);
		nameC.gridwidth = GridBagConstraints.REMAINDER;
		nameC.weightx = 1;
		nameC.weighty = 0.6;
		nameAndExpressionPanel.add(previewPanel, nameC);

		return nameAndExpressionPanel;
	}

	// update button
	private WebButton updateButton;
	private JLabel updateWarningLabel;

	/**
	 * Clears the name, the expression, and the result table
	 */
	void clearAll() {
		// reset name, formula and warnings
		nameWarningLabel.setText(EMPTY_NAME_WARNING);
		nameWarningLabel.setForeground(ChartTools.WARNING_COLOR);
		nameField.setText(null);
		// The focus request is queued on the event thread so it runs after the current event has
		// been handled.
		SwingUtilities.invokeLater(() -> nameField.requestFocusInWindow());
		formulaArea.setText(null);
		formulaWarningArea.setText(EMPTY_FORMULA_WARNING);
		formulaWarningArea.setForeground(ChartTools.WARNING_COLOR);
		updateWarningLabel.setText(UPDATE_WARNING);
		updateWarningLabel.setForeground(Color.WHITE);
		// The name is empty now, so this only restores the original data view.
		updateTable();
	}

	/**
	 * Sets the original example set once it has been loaded
	 *
	 * @param originalExampleSet
	 * 		the original example set to preview
	 */
	void setOriginalExampleSet(ExampleSet originalExampleSet) {

		// reset known generate operator and example set (they depend on the original set, so they are not valid anymore)
		lastDataPathOperator = null;
		lastExampleSet = null;
		this.originalExampleSet = originalExampleSet;

		// recreate parser and propagate to sub-panels
		parser = createParser(originalExampleSet);
		formulaArea.setExpressionParser(parser);
		generateFunctionPanel.updateExpressionParser(parser);
		generateConstantsPanel.updateExpressionParser(parser);

		// update the table
		dataTable.setExampleSet(originalExampleSet, null, null);

		// update the info line
		dataInfoLine.updateDataInfo(this.originalExampleSet);

		// reset texts and request focus for instant typing of a new name
		nameField.setText(null);
		nameWarningLabel.setText(EMPTY_NAME_WARNING);
		nameWarningLabel.setForeground(ChartTools.WARNING_COLOR);
		formulaArea.setText(null);
		nameField.requestFocusInWindow();
	}

	/**
	 * @return get the expression parser for generation. The viewer propagates its own parser to the function panel
	 * and the expression check
	 */
	ExpressionParser getParser() {
		return parser;
	}

	/**
	 * Adds a function with arguments to the expression in the middle of the generate panel
	 *
	 * @param functionName
	 * 		the name of the new function, including brackets
	 * @param function
	 * 		the function to add
	 */
	void addToExpression(String functionName, FunctionDescription function) {
		addToExpression(functionName);
		// For functions without arguments, the caret moves one further character past where
		// addToExpression left it. For other functions it stays inside the inserted text.
		if (function.getNumberOfArguments() == 0) {
			formulaArea.setCaretPosition(formulaArea.getCaretPosition() + 1);
		}
	}

	/**
	 * Adds the given string to the expression in the middle of the generate panel
	 *
	 * @param value
	 * 		the value to add
	 */
	void addToExpression(String value) {
		formulaArea.addToExpression(value);
	}

	/**
	 * Used to create a new expression parser to check and execute the generate operation
	 *
	 * @param exampleSet
	 * 		the example set to read data from
	 * @return the expression parser
	 */
	private ExpressionParser createParser(ExampleSet exampleSet) {

		// set up parser builder with all registered modules
		ExpressionParserBuilder builder = new ExpressionParserBuilder();
		builder = builder.withDynamics(new ExampleResolver(exampleSet));
		builder = builder.withModules(ExpressionRegistry.INSTANCE.getAll());

		// additionally add the random function from statistical functions
		ExpressionParserModule parserModules = new ExpressionParserModule() {
			@Override
			public String getKey() {
				return I18N.getGUILabel("turbo_prep.generate.viewer.module.key");
			}

			@Override
			public List<Constant> getConstants() {
				// no custom constants
				return new LinkedList<>();
			}

			@Override
			public List<Function> getFunctions() {
				List<Function> functionList = new LinkedList<>();
				// Adds the random function as an extra module on top of the registered ones.
				functionList.add(new Random(new com.solrevex.Process()));
				return functionList;
			}
		};

		builder.withModule(parserModules);

		return builder.build();
	}

	/**
	 * Updates the state of the update button
	 */
	private void checkUpdateButtonState() {
		updateButton.setEnabled(checkIfReadyForGeneration());
	}

	/**
	 * Checks if the current name and expression are valid
	 *
	 * @return true if so
	 */
	private boolean checkIfReadyForGeneration() {
		// The expression check runs only when the name is valid; an invalid name drops the cached
		// operator and result set here.
		if (!checkIfNameIsValid()) {
			if (lastDataPathOperator != null || lastExampleSet != null) {
				lastDataPathOperator = null;
				lastExampleSet = null;
				generatePanel.updateActionStates();
			}
			return false;
		}
		return checkIfExpressionIsValid();
	}

	/**
	 * Checks the current name
	 *
	 * @return true if the name is valid, does shows warning, if required
	 */
	private boolean checkIfNameIsValid() {
		String currentName = nameField.getText();
		// Only the empty string is rejected here; the name is not trimmed.
		if (currentName == null || currentName.isEmpty()) {
			nameWarningLabel.setText(EMPTY_NAME_WARNING);
			nameWarningLabel.setForeground(ChartTools.WARNING_COLOR);
			return false;
		} else {

			// check for duplicate name if the original example set is available
			if (originalExampleSet != null) {
				Attribute attribute = originalExampleSet.getAttributes().get(currentName);
				if (attribute != null) {
					nameWarningLabel.setText(DUPLICATE_NAME_WARNING);
					nameWarningLabel.setForeground(ChartTools.WARNING_COLOR);
					return false;
				}
			}

			// The warning keeps its text and is hidden by painting it white on the white
			// background.
			nameWarningLabel.setForeground(Color.WHITE);
			return true;
		}
	}

	/**
	 * Checks the current expression
	 *
	 * @return true if the expression is valid, does shows warning, if required
	 */
	private boolean checkIfExpressionIsValid() {

		// reset reference to last generate operator and result example set due to intermediate changes
		lastExampleSet = null;
		lastDataPathOperator = null;

		// disable custom formula actions
		updateButton.setEnabled(false);
		generatePanel.updateActionStates();

		// A formula of only whitespace counts as empty.
		if (formulaArea.getText() == null || formulaArea.getText().trim().isEmpty()) {
			formulaWarningArea.setText(EMPTY_FORMULA_WARNING);
			formulaWarningArea.setForeground(ChartTools.WARNING_COLOR);
			formulaArea.repaint();
			return false;
		} else {
			String expression = formulaArea.getText();

			try {

				// do check for the expression
				parser.checkSyntax(expression);

				// expression is ready for generation
				showSyntaxCheckError(false, I18N.getGUILabel("turbo_prep.generate.viewer.error.correct"));

				return true;

			} catch (ExpressionException e) {

				// something is wrong -> show the error message
				showSyntaxCheckError(true, HTMLStringUtils.encloseInHtml(e.getMessage()));

				return false;
			}
		}
	}

	/**
	 * Shows an error message for the expression or the update button state
	 *
	 * @param error
	 * 		true if error, false if it is only a message
	 * @param message
	 * 		the message to show
	 */
	private void showSyntaxCheckError(boolean error, String message) {
		if (error) {
			// set error color or white
			formulaWarningArea.setForeground(ChartTools.WARNING_COLOR);
			updateWarningLabel.setForeground(Color.WHITE);
		} else {
			// On success the formula warning is hidden and the update hint is shown instead; on
			// error it is the other way round.
			formulaWarningArea.setForeground(Color.WHITE);
			updateWarningLabel.setForeground(ChartTools.WARNING_COLOR);
		}

		// make first letter upper case
		message = ("" + message.charAt(0)).toUpperCase() + message.substring(1);
		formulaWarningArea.setText(message);
	}

	/**
	 * Updates the data table in the generate panel
	 */
	private void updateTable() {

		// reset last generate operator and example set
		lastDataPathOperator = null;
		lastExampleSet = null;

		// if name or formula is not valid
		if (!checkIfReadyForGeneration()) {
			dataTableLayout.show(dataTablePanel, TABLE_VIEW);
			dataTable.setExampleSet(originalExampleSet, null, null);
			dataInfoLine.updateDataInfo(originalExampleSet);
			dataInfoLine.clearLegend();
			return;
		} else {
			// Hides the update hint while the preview is recomputed.
			updateWarningLabel.setForeground(Color.WHITE);
		}

		// update the table asynchronously
		generatePanel.switchToPreparationWaitScreen();

		MultiSwingWorker<Void, Void> operatorApplication = new MultiSwingWorker<Void, Void>() {

			private SimpleDataPathOperator currentTransformationOperator;
			private DataPathOperationException transformationException;
			private ExampleSet transformationResult;
			private String generatedColumn;
			private Set<String> usedColumns;

			@Override
			protected Void doInBackground() {
				try {

					// try to apply generate operation
					currentTransformationOperator = createGenerateOperator();
					transformationResult = currentTransformationOperator.applyOperator(originalExampleSet);

				} catch (DataPathOperationException e) {
					transformationException = e;
					return null;
				}
				// With no result, the columns are not reordered.
				if (transformationResult != null) {

					// get generated and used columns and add them at the beginning of the example set
					generatedColumn = nameField.getText();

					// collect the used columns of the math expression
					Set<String> allAttributes = new HashSet<>();
					Iterator<Attribute> attributeIterator = originalExampleSet.getAttributes().allAttributes();
					while (attributeIterator.hasNext()) {
						allAttributes.add(attributeIterator.next().getName());
					}
					usedColumns = collectAttributes(formulaArea.getText(), allAttributes);

					// build list of desired order: generated attribute and in order they appear in the expression; duplicates are automatically filtered
					List<String> desiredAttributeOrder = new LinkedList<>();
					desiredAttributeOrder.add(generatedColumn);
					desiredAttributeOrder.addAll(usedColumns);

					// remember the rest -> they still need to be in the same order as before
					attributeIterator = transformationResult.getAttributes().allAttributes();
					while (attributeIterator.hasNext()) {
						Attribute attribute = attributeIterator.next();
						String attributeName = attribute.getName();
						if (!desiredAttributeOrder.contains(attributeName)) {
							desiredAttributeOrder.add(attributeName);
						}
					}

					// reorder attributes in the example set
					SimpleDataPathOperator.reorderAttributes(desiredAttributeOrder, transformationResult);
				}
				return null;
			}

			public void done() {

				// check for exception
				if (transformationException != null) {

					// remove leading helper messages from the error message
					String errorMessage = transformationException.getMessage().trim();
					String firstPart = I18N.getGUILabel("turbo_prep.generate.viewer.error.first");
					int firstPartIndex = errorMessage.indexOf(firstPart);
					if (firstPartIndex == 0) {
						errorMessage = errorMessage.substring(firstPartIndex + firstPart.length()).trim();
					}
					String secondPart = I18N.getGUILabel("turbo_prep.generate.viewer.error.second");
					int secondPartIndex = errorMessage.indexOf(secondPart);
					if (secondPartIndex == 0) {
						errorMessage = errorMessage.substring(secondPartIndex + secondPart.length()).trim();
					}

					// show error table
					dataTableLayout.show(dataTablePanel, ERROR_VIEW);
					showSyntaxCheckError(true, errorMessage);
				} else {

					dataTableLayout.show(dataTablePanel, TABLE_VIEW);
					// The operator and result are cached only on success, so after an error both
					// getters return null.
					lastDataPathOperator = currentTransformationOperator;
					lastExampleSet = transformationResult;
					dataTable.setExampleSet(transformationResult, generatedColumn, usedColumns);
					dataInfoLine.updateDataInfo(transformationResult);

					// refresh legend
					dataInfoLine.clearLegend();
					// The purple legend marks the generated column. Green uses the singular label
					// for one used column, the plural label for several, and none for zero. Blue
					// is always cleared.
					if (transformationResult != null) {
						if (generatedColumn != null) {
							dataInfoLine.setLegendText(DataInfoLine.Legend.PURPLE, I18N.getGUILabel("turbo_prep.generate.viewer.data_info.generated"));
						} else {
							dataInfoLine.setLegendText(DataInfoLine.Legend.PURPLE, null);
						}
						if (usedColumns != null) {
							if (usedColumns.size() == 1) {
								dataInfoLine.setLegendText(DataInfoLine.Legend.GREEN, I18N.getGUILabel("turbo_prep.generate.viewer.data_info.used1"));
							} else if (usedColumns.size() > 1) {
								dataInfoLine.setLegendText(DataInfoLine.Legend.GREEN, I18N.getGUILabel("turbo_prep.generate.viewer.data_info.used2"));
							} else {
								dataInfoLine.setLegendText(DataInfoLine.Legend.GREEN, null);
							}
						}

						// nothing is changed in blue
						dataInfoLine.setLegendText(DataInfoLine.Legend.BLUE, null);
					}
				}

				// table has been generated
				generatePanel.switchToGenerateScreen();

				// update action buttons in the generate panel
				generatePanel.updateActionStates();
			}
		};
		operatorApplication.execute();
	}

	/**
	 * Collects attributes underlying an expression
	 *
	 * @param expression
	 * 		the expression to check
	 * @param allAttributes
	 * 		the names of all attributes of the example set (needed to determine ambiguity)
	 * @return the attributes to use
	 */
	private static Set<String> collectAttributes(String expression, Set<String> allAttributes) {

		// build lexer
		ANTLRInputStream in = new ANTLRInputStream(expression);
		FunctionExpressionLexer lexer = new FunctionExpressionLexer(in);

		// build parser
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		FunctionExpressionParser parser = new FunctionExpressionParser(tokens);
		// Parses the formula a second time only to find the referenced column names.
		ParseTree tree = parser.operationExp();

		// create walker and new listener to recognize all used attributes
		ParseTreeWalker walker = new ParseTreeWalker();
		Set<String> containedAttributes = new HashSet<>();
		FunctionExpressionParserBaseListener listener = new FunctionExpressionParserBaseListener() {

			@Override
			public void enterAttribute(FunctionExpressionParser.AttributeContext ctx) {

				// add to contained attributes (required)
				containedAttributes.add(getAttributeName(ctx.getText()));
			}

			@Override
			public void enterVariable(FunctionExpressionParser.VariableContext ctx) {

				// add to contained attributes (optional)
				String name = ctx.getText();
				if (allAttributes.contains(name)) {
					containedAttributes.add(name);
				}
			}
		};

		// walk tree
		walker.walk(listener, tree);
		return containedAttributes;
	}

	/**
	 * Extracts the attribute name from the raw text defining it in a syntax tree
	 *
	 * @param text
	 * 		the text in the syntax tree
	 * @return the extracted attribute name
	 */
	private static String getAttributeName(String text) {

		// strip opening and closing bracket
		String attributeName = text.substring(1, text.length() - 1);

		// replace escaped characters (bracket and backslash)
		return attributeName.replace("\\[", "[").replace("\\]", "]").replace("\\\\", "\\");
	}

	/**
	 * @return the currently available generate operator
	 */
	SimpleDataPathOperator getCurrentGenerateOperator() {
		return lastDataPathOperator;
	}

	/**
	 * @return the current example set, if an operator has been applied
	 */
	ExampleSet getCurrentExampleSet() {
		return lastExampleSet;
	}

	/**
	 * Creates the generate operator in the generate viewer
	 *
	 * @return the new generate operator
	 */
	private SimpleDataPathOperator createGenerateOperator() throws DataPathOperationException {
		Operator generate;
		try {
			generate = OperatorService.createOperator(AttributeConstruction.class);
		} catch (OperatorCreationException e) {
			// Creation failures become a DataPathOperationException so the preview shows them like
			// any other generation error.
			throw new DataPathOperationException("Cannot create operator: " + e.getMessage());
		}

		// always keep all attributes
		generate.setParameter("keep_all", Boolean.toString(true));

		// add new column name and formula
		String newColumnName = nameField.getText();
		String formula = formulaArea.getText().trim();

		List<String[]> generationParameterList = new LinkedList<>();
		// One row holds the pair of new column name and formula.
		generationParameterList.add(new String[]{newColumnName, formula});
		generate.setListParameter("function_descriptions", generationParameterList);

		LinkedList<String> attributesForStatisticsCalculation = new LinkedList<>();
		attributesForStatisticsCalculation.add(newColumnName);

		// determine number of used attributes
		Set<String> allAttributes = new HashSet<>();
		Iterator<Attribute> attributeIterator = originalExampleSet.getAttributes().allAttributes();
		while (attributeIterator.hasNext()) {
			allAttributes.add(attributeIterator.next().getName());
		}
		// Counts distinct referenced columns for the usage statistics: "[a]*[a]+[b]" gives 2.
		int numberOfUsedAttributes = collectAttributes(formulaArea.getText(), allAttributes).size();
		List<UsageStatisticsEntry> usageStats = new LinkedList<>();
		usageStats.add(new UsageStatisticsEntry("number_of_used_attributes", numberOfUsedAttributes + ""));

		// The description reads like "Generate ratio = [a]/[b]" and uses the trimmed formula.
		return new SimpleDataPathOperator("Generate", generate, "Generate " + newColumnName + " = " + formula,
				attributesForStatisticsCalculation, usageStats);
	}
}
