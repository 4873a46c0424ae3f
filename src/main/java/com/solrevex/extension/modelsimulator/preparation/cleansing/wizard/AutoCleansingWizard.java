/*
 * Runs a modal five-step dialog that collects cleansing choices for the control panel's current
 * data and then applies them as a chain of operators. The choices are a target column, a preview
 * of low-quality columns, a column type policy, and PCA and normalization options. PrevAction and
 * NextAction move between cards with changeToStep and skip steps that have nothing to show. Widget
 * state, such as the low-quality table's selection and whether the numeric boxes are enabled,
 * records which steps were shown. StartAutoCleanseAction calls applyAllTransformations, whose
 * listener runs removal, missing-value handling, type conversion, PCA and normalization in that
 * order, then disposes the dialog.
 */
package com.solrevex.extension.modelsimulator.preparation.cleansing.wizard;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.dataviewer.SelectionDataTable;
import com.solrevex.extension.modelsimulator.export.ExportDialog;
import com.solrevex.extension.modelsimulator.modelwizard.LabelSelectionWindow;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.cleansing.DiscretizationTransformation;
import com.solrevex.extension.modelsimulator.preparation.cleansing.DummyEncodingTransformation;
import com.solrevex.extension.modelsimulator.preparation.cleansing.NormalizationTransformation;
import com.solrevex.extension.modelsimulator.preparation.cleansing.PCATransformation;
import com.solrevex.extension.modelsimulator.preparation.cleansing.RemoveLowQualityTransformation;
import com.solrevex.extension.modelsimulator.preparation.cleansing.ReplaceMissingTransformation;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.AbstractTransformationControlPanel;
import com.solrevex.extension.modelsimulator.preparation.transformation.TransformationListener;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.InfoBox;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.look.ui.MultiStepProgressBar;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Pair;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A wizard which guides the user through automatic data cleansing.
 *
 */
public class AutoCleansingWizard extends JDialog {

	private static final long serialVersionUID = 1904074077469019345L;

	/** icon indicating that a process was finished successfully */
	private static final Icon DONE_ICON;

	static {
		// The icon is resolved through ExportDialog's class loader from the shared resources
		// folder and is built once for all wizard instances, because it is shown only on the
		// summary card.
		URL imageURL = Tools.getResource(ExportDialog.class.getClassLoader(),
				"com/solrevex/extension/modelsimulator/resources/turbo_prep/",
				"done_256.png");
		DONE_ICON = new ImageIcon(imageURL);
	}

	/**
	 * steps in the wizard
	 *
	 */
	enum Steps {
		/**
		 * Constant order matters: getNames feeds the progress bar in values() order, and
		 * changeToStep uses each constant's position in that same order as the progress index.
		 */
		STEP1_TARGET("target"),
		STEP2_LOW_QUALITY("quality"),
		STEP3_TYPES("types"),
		STEP4_NUMERIC("numeric"),
		STEP5_SUMMARY("summary");

		/** the display name */
		private final String name;
		/** the description of the step */
		private final String info;

		/**
		 * Both texts are looked up once, when the enum is first used. name is also the CardLayout
		 * key for the step's card, so every step needs a distinct localized name or two cards
		 * would share a key.
		 */
		Steps(String i18nKey) {
			String baseKey = "turbo_prep.cleansing.wizard.steps." + i18nKey;
			this.name = I18N.getGUILabel(baseKey + ".name");
			this.info = I18N.getGUILabel(baseKey + ".description");
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Returns a String array with all names
		 */
		static String[] getNames() {
			// Builds the labels for the progress bar in declaration order, so index 0 is the
			// target step and index 4 is the summary.
			String[] names = new String[values().length];
			int counter = 0;
			for (Steps step : values()) {
				names[counter++] = step.name;
			}
			return names;
		}
	}

	/**
	 * Enum for distinct column types.
	 */
	private enum ColumnTypes {
		/**
		 * KEEP_ORIGINAL is declared first, so the combo box built from values() selects it by
		 * default.
		 */
		KEEP_ORIGINAL("keep"),
		NUMERIC("numeric"),
		NOMINAL("nominal");

		private final String displayName;

		ColumnTypes(String i18nKey) {
			this.displayName = I18N.getGUILabel("turbo_prep.cleansing.wizard.types." + i18nKey);
		}

		@Override
		public String toString() {
			return displayName;
		}
	}


	/**
	 * Shown only on the summary card, in place of the Next button; it holds the control panel so
	 * the transformations run on that panel's data.
	 */
	private class StartAutoCleanseAction extends IconAction {
		private static final long serialVersionUID = -7737957053937696530L;
		private final AbstractTransformationControlPanel controlPanel;

		private StartAutoCleanseAction(AbstractTransformationControlPanel controlPanel) {
			super(I18N.getGUILabel("turbo_prep.cleansing.wizard.action.start"), "magic_wand_icon_16.png", "magic_wand_highlight_icon_16.png",
					"magic_wand_disabled_icon_16.png", "magic_wand_white_icon_16.png");
			this.controlPanel = controlPanel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Logs the commit before the transformation chain starts, because
			// applyAllTransformations hides and finally disposes this dialog.
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_SUMMARY_COMMIT);
			applyAllTransformations(controlPanel);
		}
	}

	private class PrevAction extends IconAction {
		private static final long serialVersionUID = -8826283696247447401L;

		PrevAction() {
			super(I18N.getGUILabel("turbo_prep.cleansing.wizard.action.back"), "back_icon_16.png", "back_highlight_icon_16.png",
					"back_disabled_icon_16.png", "back_white_icon_16.png");
			putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.cleansing.wizard.action.back.tip"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Resets all buttons to the middle-step state first; the branches below only change
			// what differs, such as disabling Back on the first card.
			prevButton.setEnabled(true);
			nextButton.setEnabled(true);
			nextButton.setVisible(true);
			startAutoCleanseButton.setVisible(false);
			switch (currentStep) {
				case STEP1_TARGET:
					break;
				case STEP2_LOW_QUALITY:
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_IMPROVE_QUALITY_BACK);
					// Copies the low-quality table's column widths back to the target table, so
					// columns resized on one card keep their width on the other.
					dataTable.setColumnWidths(lowQualityTable.getColumnWidths());
					changeToStep(Steps.STEP1_TARGET);
					prevButton.setEnabled(false);
					break;
				case STEP3_TYPES:
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_CHANGE_TYPES_BACK);
					// An empty low-quality selection means Next skipped the quality card, because
					// Next on the target card fills it with the columns to remove. Back then
					// returns straight to the target card.
					if (lowQualityTable.getCurrentSelection().isEmpty()) {
						changeToStep(Steps.STEP1_TARGET);
						prevButton.setEnabled(false);
					} else {
						changeToStep(Steps.STEP2_LOW_QUALITY);
					}
					break;
				case STEP4_NUMERIC:
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_HANDLE_NUMERIC_BACK);
					changeToStep(Steps.STEP3_TYPES);
					break;
				case STEP5_SUMMARY:
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_SUMMARY_BACK);
					// normalizationBox is enabled only if Next on the types card went to the
					// numeric card. This check therefore retraces the path taken, so Back skips
					// the numeric card when it was never shown.
					if (normalizationBox.isEnabled()) {
						changeToStep(Steps.STEP4_NUMERIC);
					} else {
						changeToStep(Steps.STEP3_TYPES);
					}
					break;
			}
		}
	}

	private class NextAction extends IconAction {
		private static final long serialVersionUID = -8826283696247447401L;
		private final AbstractTransformationControlPanel controlPanel;

		NextAction(AbstractTransformationControlPanel controlPanel) {
			super(I18N.getGUILabel("turbo_prep.cleansing.wizard.action.next"), "next_icon_16.png", "next_highlight_icon_16.png",
					"next_disabled_icon_16.png", "next_white_icon_16.png");
			putValue(AbstractAction.SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.cleansing.wizard.action.next.tip"));
			this.controlPanel = controlPanel;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Same reset as in PrevAction; branches that reach the summary then swap Next for the
			// start button.
			prevButton.setEnabled(true);
			nextButton.setEnabled(true);
			nextButton.setVisible(true);
			startAutoCleanseButton.setVisible(false);
			switch (currentStep) {
				case STEP1_TARGET:
					// Runs before any type is confirmed, so it uses the combo box's current item,
					// KEEP_ORIGINAL on first entry. This leaves the numeric boxes in a defined
					// state even if the user goes Back and Next again.
					setNumericalEnablementState(controlPanel.getTransformationDataPanel().getCurrentExampleSet());
					// Cleared first so that an empty selection later means no low-quality columns
					// were found; PrevAction relies on this when leaving the types card.
					lowQualityTable.clearSelection();
					Set<String> columnsToKeep = new HashSet<>();
					SelectedColumn labelColumn = null;
					List<SelectedColumn> selectedColumns = dataTable.getCurrentSelection();
					if (!selectedColumns.isEmpty()) {
						// The target table allows one column only, so the first entry is the
						// target; an empty list means the user chose no target.
						labelColumn = selectedColumns.get(0);
					}
					if (labelColumn != null) {
						columnsToKeep.add(labelColumn.getAttributeName());
					}
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_DEFINE_TARGET_NEXT, "selected=" + (labelColumn != null));
					// check low quality columns
					List<SelectedColumn> columnsToRemove = RemoveLowQualityTransformation.getColumnsToRemove(controlPanel.getTransformationDataPanel().getCurrentExampleSet(),
							controlPanel.getTransformationDataPanel().getCurrentStatistics(), 0.7, 0.99, 0.9, 0.7, 50, columnsToKeep);
					// The threshold arguments above are the same values getLowQualityRemoval
					// passes to getOperator. The preview therefore lists the columns that will
					// actually be removed, and the two call sites must be changed together. The
					// target column is passed in columnsToKeep, so it is never listed.
					if (!columnsToRemove.isEmpty()) {
						lowQualityTable.setCurrentSelection(columnsToRemove);
						lowQualityTable.clearColumnAnnotations();
						for (SelectedColumn column : columnsToRemove) {
							// Each listed column carries an annotation from the removal check,
							// which the quality card shows next to that column.
							lowQualityTable.addColumnAnnotation(column.getAttributeName(), column.getColumnAnnotation());
						}
						lowQualityTable.setColumnWidths(dataTable.getColumnWidths());
						changeToStep(Steps.STEP2_LOW_QUALITY);
					} else {
						// With nothing to remove, the quality card is skipped; its selection stays
						// empty, which sends Back from the types card to the target card.
						changeToStep(Steps.STEP3_TYPES);
					}
					break;
				case STEP2_LOW_QUALITY:
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_IMPROVE_QUALITY_NEXT);
					changeToStep(Steps.STEP3_TYPES);
					break;
				case STEP3_TYPES:
					// Falls back to KEEP_ORIGINAL for logging if nothing is selected, so
					// selectedType.name() never runs on null.
					ColumnTypes selectedType = ColumnTypes.KEEP_ORIGINAL;
					if (typeSelector.getSelectedItem() != null) {
						selectedType = (ColumnTypes) typeSelector.getSelectedItem();
					}
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_CHANGE_TYPES_NEXT, selectedType.name());
					// Recomputed here because the chosen type decides whether any numeric
					// non-target columns will exist. For example, NOMINAL enables neither box, so
					// the numeric card is skipped.
					setNumericalEnablementState(controlPanel.getTransformationDataPanel().getCurrentExampleSet());
					if (normalizationBox.isEnabled()) {
						changeToStep(Steps.STEP4_NUMERIC);
					} else {
						changeToStep(Steps.STEP5_SUMMARY);
						// The summary is rebuilt each time the summary card is reached, so it
						// reflects choices changed after going Back.
						summaryText.setText(getSummary());
						nextButton.setVisible(false);
						startAutoCleanseButton.setVisible(true);
					}
					break;
				case STEP4_NUMERIC:
					UsageStatistics.logTurboPrepAction(UsageStatistics.TP_AUTO_CLEANSING_HANDLE_NUMERIC_NEXT,
							"pca=" + pcaBox.isSelected() + ";normalization=" + normalizationBox.isSelected());
					changeToStep(Steps.STEP5_SUMMARY);
					summaryText.setText(getSummary());
					nextButton.setVisible(false);
					startAutoCleanseButton.setVisible(true);
					break;
				// Next is hidden on the summary card, so this case does nothing.
				case STEP5_SUMMARY:
					break;
			}
		}
	}

	/** the progress bar giving an overview on the current step */
	private MultiStepProgressBar progressBar;
	/** the previous button */
	private WebButton prevButton;
	/** the next button */
	private WebButton nextButton;
	/** starts the auto cleansing */
	private WebButton startAutoCleanseButton;

	/**
	 * Holds one card per Steps constant in mainPanel, keyed by the step's display name.
	 */
	private CardLayout cardLayout;
	private JPanel mainPanel;

	// widgets
	private JEditorPane introText;
	/**
	 * Target selection table on the first card; its single selected column is the label that every
	 * later stage excludes.
	 */
	private SelectionDataTable dataTable;
	/**
	 * Read-only preview of the low-quality columns; its selection is set by NextAction, and its
	 * emptiness tells PrevAction whether the quality card was shown.
	 */
	private SelectionDataTable lowQualityTable;
	private JComboBox<ColumnTypes> typeSelector;
	/**
	 * Besides their checked state, the enabled state of these two boxes tells whether the data
	 * will have numeric non-target columns. That state is read for navigation, for the summary and
	 * for deciding whether PCA and normalization run.
	 */
	private JCheckBox pcaBox;
	private JCheckBox normalizationBox;
	private JEditorPane summaryText;

	// state
	private Steps currentStep;


	/**
	 * @param owner
	 *            the owner frame
	 * @param controlPanel
	 *            the control panel providing the data to cleanse
	 */
	public AutoCleansingWizard(JFrame owner, AbstractTransformationControlPanel controlPanel) {
		// Modal, so the owner frame is blocked until the wizard is closed or disposed at the end
		// of the chain.
		super(owner, I18N.getGUILabel("turbo_prep.cleansing.wizard.title"), true);
		initGUI(owner, controlPanel);
	}

	private void initGUI(JFrame owner, AbstractTransformationControlPanel controlPanel) {
		SwingTools.setDialogIcon(this);
		// Closing the window only disposes it; no transformation runs unless the start button is
		// used.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());

		//// header
		JPanel headerPanel = new JPanel(new BorderLayout());
		progressBar = new MultiStepProgressBar(Steps.getNames(), ChartTools.HIGHLIGHTED_BACKGROUND_COLOR);
		JPanel progressBarPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		progressBarPanel.setBorder(BorderFactory.createEmptyBorder(15, 20, 20, 20));
		progressBarPanel.add(progressBar);
		headerPanel.add(progressBarPanel, BorderLayout.NORTH);
		// Header text that changeToStep replaces with the current step's description.
		introText = new JEditorPane("text/html", "<html>-</html>");
		introText.setEditable(false);
		ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
		hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed
				.getStyleSheet()));
		introText.setEditorKit(hed);
		introText.setContentType("text/html");
		introText.setText("<html></html>");
		introText.setEditable(false);
		// Uses the dialog's background so the read-only HTML pane looks like a label.
		introText.setBackground(getBackground());
		introText.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		headerPanel.add(introText, BorderLayout.CENTER);
		add(headerPanel, BorderLayout.NORTH);

		//// main panel
		JPanel selectTargetPanel = createSelectTargetPanel(controlPanel);
		JPanel lowQualityPanel = createLowQualityPanel(controlPanel);
		JPanel typePanel = createTypePanel();
		JPanel numericPanel = createNumericPanel();
		JPanel summaryPanel = createSummaryPanel();
		cardLayout = new CardLayout();
		mainPanel = new JPanel(cardLayout);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
		mainPanel.add(selectTargetPanel, Steps.STEP1_TARGET.name);
		mainPanel.add(lowQualityPanel, Steps.STEP2_LOW_QUALITY.name);
		mainPanel.add(typePanel, Steps.STEP3_TYPES.name);
		mainPanel.add(numericPanel, Steps.STEP4_NUMERIC.name);
		mainPanel.add(summaryPanel, Steps.STEP5_SUMMARY.name);
		add(mainPanel, BorderLayout.CENTER);

		//// buttons at bottom
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 20));
		prevButton = new WebButton(new PrevAction());
		prevButton.setEnabled(false);
		buttonPanel.add(prevButton);
		nextButton = new WebButton(new NextAction(controlPanel));
		nextButton.setHighlighted(true);
		// Next stays disabled until a target column is selected or "no selection" is pressed on
		// the first card.
		nextButton.setEnabled(false);
		buttonPanel.add(nextButton);
		startAutoCleanseButton = new WebButton(new StartAutoCleanseAction(controlPanel));
		startAutoCleanseButton.setHighlighted(true);
		startAutoCleanseButton.setEnabled(true);
		startAutoCleanseButton.setVisible(false);
		buttonPanel.add(startAutoCleanseButton);
		add(buttonPanel, BorderLayout.SOUTH);

		// pack lays out the children before the fixed size replaces the packed size.
		pack();
		setSize(new Dimension(960, 720));
		setLocationRelativeTo(owner);

		// Called last, because it needs the progress bar, card layout and intro text to exist.
		changeToStep(Steps.STEP1_TARGET);
	}

	/**
	 * Builds the first card, with the target table and a no-target button, and shows a
	 * column-selection prompt on the dialog's glass pane until a choice is made.
	 */
	private JPanel createSelectTargetPanel(AbstractTransformationControlPanel controlPanel) {
		JPanel selectTargetPanel = new JPanel(new GridBagLayout());
		selectTargetPanel.setLayout(new BorderLayout());

		JButton noSelectionButton = new JButton(I18N.getGUILabel("turbo_prep.cleansing.wizard.button.no_selection"));
		noSelectionButton.setFont(noSelectionButton.getFont().deriveFont(Font.ITALIC));
		// Choosing no target clears the selection, hides the prompt and enables Next, so all later
		// stages run without excluding a label.
		noSelectionButton.addActionListener(e -> {
			dataTable.clearSelection();
			getGlassPane().setVisible(false);
			nextButton.setEnabled(true);
		});
		JPanel targetButtonCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		targetButtonCenterPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 24, 0));
		targetButtonCenterPanel.add(noSelectionButton);
		selectTargetPanel.add(targetButtonCenterPanel, BorderLayout.NORTH);

		dataTable = new SelectionDataTable(getBackground());
		dataTable.setMultiColumnSelection(false);
		dataTable.setShowDistributions(false);
		dataTable.setShowQualityBars(true);
		// Only a non-empty selection hides the prompt and enables Next; deselecting does not
		// disable Next again.
		dataTable.addColumnSelectionListener(selectedColumns -> {
			if (!selectedColumns.isEmpty()) {
				getGlassPane().setVisible(false);
				nextButton.setEnabled(true);
			}
		});
		dataTable.setExampleSet(controlPanel.getTransformationDataPanel().getCurrentExampleSet(), controlPanel.getTransformationDataPanel().getCurrentStatistics());
		ExtendedJScrollPane tableScrollPane = new ExtendedJScrollPane(dataTable);
		tableScrollPane.setBorder(null);
		selectTargetPanel.add(tableScrollPane, BorderLayout.CENTER);
		selectTargetPanel.add(Box.createVerticalGlue(), BorderLayout.SOUTH);

		// The glass pane covers the whole dialog and starts visible, so the prompt is centered
		// over it by GridBagLayout with default constraints.
		JPanel glassPane = (JPanel) getGlassPane();
		glassPane.setLayout(new GridBagLayout());
		glassPane.setVisible(true);
		String highlightColorHex = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);
		String columnSelectionText = HTMLStringUtils.encloseInHtml(
				HTMLStringUtils.encloseInTag("center", HTMLStringUtils.encloseInTag("h3", I18N.getGUILabel("turbo_prep.cleansing.wizard.column_selection"),
						Pair.of("style", "margin-top:0px; padding-bottom:4px; font-weight: bold; font-size: 12px; color:" + highlightColorHex)))
		);
		JPanel columnSelectionPanel = LabelSelectionWindow.createColumnSelectionPanel(columnSelectionText);
		glassPane.add(columnSelectionPanel, new GridBagConstraints());

		return selectTargetPanel;
	}

	/**
	 * The quality table is display-only: column selection and highlighting are off, and columns
	 * are marked through setCurrentSelection and annotations set by NextAction.
	 */
	private JPanel createLowQualityPanel(AbstractTransformationControlPanel controlPanel) {
		JPanel lowQualityPanel = new JPanel(new BorderLayout());
		lowQualityTable = new SelectionDataTable(getBackground());
		lowQualityTable.setMultiColumnSelection(true);
		lowQualityTable.setColumnSelectionEnabled(false);
		lowQualityTable.setShowColumnAnnotations(true);
		lowQualityTable.setShowDistributions(false);
		lowQualityTable.setShowQualityBars(true);
		lowQualityTable.setColumnHighlightingEnabled(false);
		lowQualityTable.setExampleSet(controlPanel.getTransformationDataPanel().getCurrentExampleSet(), controlPanel.getTransformationDataPanel().getCurrentStatistics());
		ExtendedJScrollPane lowQualityScrollPane = new ExtendedJScrollPane(lowQualityTable);
		lowQualityScrollPane.setBorder(null);
		lowQualityPanel.add(lowQualityScrollPane, BorderLayout.CENTER);
		return lowQualityPanel;
	}

	private JPanel createTypePanel() {
		JPanel typePanel = new JPanel(new BorderLayout());

		JPanel typeCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		String typesTooltip = I18N.getGUILabel("turbo_prep.cleansing.wizard.types.tip");
		JLabel typesLabel = new JLabel(I18N.getGUILabel("turbo_prep.cleansing.wizard.types.label"));
		typesLabel.setToolTipText(typesTooltip);
		typeCenterPanel.add(typesLabel);
		typeSelector = new JComboBox<>(ColumnTypes.values());
		typeSelector.setToolTipText(typesTooltip);
		typeCenterPanel.add(typeSelector);
		typePanel.add(typeCenterPanel, BorderLayout.CENTER);

		InfoBox infoBox = new InfoBox(I18N.getGUILabel("turbo_prep.cleansing.wizard.types.info.base"));
		typePanel.add(infoBox, BorderLayout.SOUTH);

		// Swaps the explanation under the combo box for the chosen policy; the base text stays
		// until the user first changes the selection.
		typeSelector.addActionListener(e -> {
			if (typeSelector.getSelectedItem() != null) {
				switch ((ColumnTypes) typeSelector.getSelectedItem()) {
					case KEEP_ORIGINAL:
						infoBox.setText(I18N.getGUILabel("turbo_prep.cleansing.wizard.types.info.keep"));
						break;
					case NOMINAL:
						infoBox.setText(I18N.getGUILabel("turbo_prep.cleansing.wizard.types.info.nominal"));
						break;
					case NUMERIC:
						infoBox.setText(I18N.getGUILabel("turbo_prep.cleansing.wizard.types.info.numeric"));
						break;
				}
			}
		});

		return typePanel;
	}

	/**
	 * Both boxes start unchecked. Their enabled state is set later by setNumericalEnablementState,
	 * and each box shows its own info box only while checked.
	 */
	private JPanel createNumericPanel() {
		JPanel numericPanel = new JPanel(new BorderLayout());

		JPanel numericCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		Box verticalBox = new Box(BoxLayout.Y_AXIS);
		pcaBox = new JCheckBox(I18N.getGUILabel("turbo_prep.cleansing.wizard.numeric.perform_pca"), false);
		pcaBox.setToolTipText(I18N.getGUILabel("turbo_prep.cleansing.wizard.numeric.perform_pca.tip"));
		verticalBox.add(pcaBox);
		normalizationBox = new JCheckBox(I18N.getGUILabel("turbo_prep.cleansing.wizard.numeric.perform_normalization"), false);
		normalizationBox.setToolTipText(I18N.getGUILabel("turbo_prep.cleansing.wizard.numeric.perform_normalization.tip"));
		verticalBox.add(normalizationBox);
		numericCenterPanel.add(verticalBox);
		numericPanel.add(numericCenterPanel, BorderLayout.CENTER);

		Box numericInfoBox = new Box(BoxLayout.Y_AXIS);
		InfoBox pcaInfoBox = new InfoBox(I18N.getGUILabel("turbo_prep.cleansing.wizard.numeric.info.pca"));
		pcaInfoBox.setVisible(false);
		numericInfoBox.add(pcaInfoBox);
		// Keeps a fixed gap between the two info boxes even when one is hidden.
		numericInfoBox.add(Box.createVerticalStrut(20));
		InfoBox normalizationInfoBox = new InfoBox(I18N.getGUILabel("turbo_prep.cleansing.wizard.numeric.info.normalization"));
		normalizationInfoBox.setVisible(false);
		numericInfoBox.add(normalizationInfoBox);
		numericPanel.add(numericInfoBox, BorderLayout.SOUTH);

		pcaBox.addActionListener(e -> pcaInfoBox.setVisible(pcaBox.isSelected()));

		normalizationBox.addActionListener(e -> normalizationInfoBox.setVisible(normalizationBox.isSelected()));

		return numericPanel;
	}

	private JPanel createSummaryPanel() {
		JPanel summaryPanel = new JPanel(new GridBagLayout());

		JPanel summaryCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JLabel doneLabel = new JLabel(DONE_ICON);
		summaryCenterPanel.add(doneLabel);
		summaryCenterPanel.add(Box.createHorizontalStrut(40));
		summaryText = new JEditorPane("text/html", "<html>-</html>");
		summaryText.setEditable(false);
		ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
		hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed
				.getStyleSheet()));
		summaryText.setEditorKit(hed);
		summaryText.setContentType("text/html");
		summaryText.setText("<html></html>");
		summaryText.setEditable(false);
		// Highlighted background and dashed border set the summary list apart from the done icon
		// beside it.
		summaryText.setBackground(ChartTools.HIGHLIGHTED_BACKGROUND_LIGHT_COLOR);
		summaryText.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createDashedBorder(ChartTools.HIGHLIGHTED_BACKGROUND_COLOR, 3,3,3,true), BorderFactory.createEmptyBorder(0, 0, 6, 16)));
		summaryCenterPanel.add(summaryText);
		summaryPanel.add(summaryCenterPanel, new GridBagConstraints());
		return summaryPanel;
	}

	/**
	 * Switches the card, progress index, header text and currentStep together, so navigation
	 * always moves through this method to keep them in step.
	 */
	private void changeToStep(Steps newStep) {
		// The index equals the constant's position in Steps.values(); for example, STEP3_TYPES
		// gives 2, the third progress segment.
		int newIndex = Arrays.asList(Steps.values()).indexOf(newStep);
		progressBar.setCurrentStep(newIndex);
		cardLayout.show(mainPanel, newStep.name);
		introText.setText("<html>" + newStep.info + "</html>");
		currentStep = newStep;
	}

	/**
	 * Builds an HTML ordered list of the planned stages in the order the chain runs them. Example:
	 * target "price", NUMERIC, PCA enabled and checked, normalization unchecked gives target,
	 * quality, replace_missing, dummy_encoding and pca.
	 */
	private String getSummary() {
		String fontColorHex = ChartTools.toHex(ChartTools.HIGHLIGHTED_BACKGROUND_COLOR);
		StringBuilder summary = new StringBuilder();
		summary.append("<html><ol style=\"font-size: 15px; font-weight: bold\" color=\"").append(fontColorHex).append("\">");

		List<SelectedColumn> selectedColumns = dataTable.getCurrentSelection();
		if (!selectedColumns.isEmpty()) {
			summary.append(summaryItem("target", selectedColumns.get(0).getAttributeName()));
		}
		// Quality and missing-value items are always listed; the chain decides at run time whether
		// they have an operator to apply.
		summary.append(summaryItem("quality"))
				.append(summaryItem("replace_missing"));
		if (ColumnTypes.NUMERIC.equals(typeSelector.getSelectedItem())) {
			summary.append(summaryItem("dummy_encoding"));
		} else if (ColumnTypes.NOMINAL.equals(typeSelector.getSelectedItem())) {
			summary.append(summaryItem("discretization"));
		}
		// A box counts only when it is both enabled and checked, the same test
		// applyAllTransformations uses, so a checked box disabled by a later type change is left
		// out.
		if (pcaBox.isEnabled() && pcaBox.isSelected()) {
			summary.append(summaryItem("pca"));
		}
		if (normalizationBox.isEnabled() && normalizationBox.isSelected()) {
			summary.append(summaryItem("normalization"));
		}
		summary.append("</ol></html>");
		return summary.toString();
	}

	/**
	 * Looks up the localized text under the summary prefix, fills in args such as the target name,
	 * and wraps it in an li tag.
	 */
	private String summaryItem(String i18nKey, Object... args) {
		return HTMLStringUtils.encloseInTag("li", I18N.getGUILabel("turbo_prep.cleansing.wizard.summary." + i18nKey, args));
	}

	/**
	 * Enables PCA and normalization only if numeric non-target columns will exist after type
	 * handling. NUMERIC always counts, and NOMINAL or no selection never does. KEEP_ORIGINAL scans
	 * the data: for example, target "price" numeric and "color" nominal leaves no numeric
	 * candidate, so both boxes are disabled.
	 */
	private void setNumericalEnablementState(ExampleSet exampleSet) {
		boolean numericalInSet = false;
		if (ColumnTypes.NUMERIC.equals(typeSelector.getSelectedItem())) {
			numericalInSet = true;
		} else if (ColumnTypes.KEEP_ORIGINAL.equals(typeSelector.getSelectedItem())) {
			SelectedColumn labelColumn = null;
			List<SelectedColumn> selectedColumns = dataTable.getCurrentSelection();
			if (!selectedColumns.isEmpty()) {
				labelColumn = selectedColumns.get(0);
			}
			Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
			while (attributeIterator.hasNext()) {
				Attribute attribute = attributeIterator.next();
				// The target column is skipped, so a numeric target alone does not enable the
				// numeric options.
				if (labelColumn != null && labelColumn.getAttributeName().equals(attribute.getName())) {
					continue;
				}
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NUMERICAL)) {
					numericalInSet = true;
				}
			}
		}
		pcaBox.setEnabled(numericalInSet);
		normalizationBox.setEnabled(numericalInSet);
	}

	/**
	 * Hides the dialog, captures every choice into effectively final locals for the listener, and
	 * starts the stage chain by calling the listener with null.
	 */
	private void applyAllTransformations(AbstractTransformationControlPanel controlPanel) {
		setVisible(false);
		SelectedColumn labelColumn = null;
		List<SelectedColumn> selectedColumns = dataTable.getCurrentSelection();
		if (!selectedColumns.isEmpty()) {
			labelColumn = selectedColumns.get(0);
		}
		SelectedColumn finalLabelColumn = labelColumn;
		// May be null if the combo box has no selection; the types stage then applies no
		// conversion.
		ColumnTypes desiredType = (ColumnTypes) typeSelector.getSelectedItem();
		boolean pca = pcaBox.isEnabled() && pcaBox.isSelected();
		boolean normalization = normalizationBox.isEnabled() && normalizationBox.isSelected();

		// Each call runs the stage named by identifier. A stage with an operator passes this
		// listener and the next stage's name to applyOperatorToExampleSet, and the chain moves on
		// only when transformationDone is called with that name. A stage with no operator calls
		// the next stage directly.
		TransformationListener trafoListener = new TransformationListener() {
			@Override
			public void transformationDone(String identifier) {
				if (identifier == null) {
					// Every stage reads the control panel's current example set and statistics at
					// that moment, rather than values captured up front.
					SimpleDataPathOperator op = getLowQualityRemoval(finalLabelColumn, controlPanel.getTransformationDataPanel().getCurrentExampleSet(), controlPanel.getTransformationDataPanel().getCurrentStatistics());
					if (op != null) {
						controlPanel.getTransformationDataPanel().applyOperatorToExampleSet(op, this, "missing");
					} else {
						transformationDone("missing");
					}
				} else if (identifier.equals("missing")) {
					SimpleDataPathOperator op = getMissingValueHandling(finalLabelColumn, controlPanel.getTransformationDataPanel().getCurrentExampleSet(), controlPanel.getTransformationDataPanel().getCurrentStatistics());
					if (op != null) {
						controlPanel.getTransformationDataPanel().applyOperatorToExampleSet(op, this, "types");
					} else {
						transformationDone("types");
					}
				} else if (identifier.equals("types")) {
					SimpleDataPathOperator op = null;
					if (ColumnTypes.NUMERIC.equals(desiredType)) {
						op = getDummyEncoding(finalLabelColumn, controlPanel.getTransformationDataPanel().getCurrentExampleSet());
					} else if (ColumnTypes.NOMINAL.equals(desiredType)) {
						op = getDiscretization(finalLabelColumn, controlPanel.getTransformationDataPanel().getCurrentExampleSet());
					}
					if (op != null) {
						controlPanel.getTransformationDataPanel().applyOperatorToExampleSet(op, this, "pca");
					} else {
						transformationDone("pca");
					}
				} else if (identifier.equals("pca")) {
					// Skips PCA when the box was disabled or unchecked at commit time.
					if (!pca) {
						transformationDone("normalization");
					} else {
						SimpleDataPathOperator op = getPCA(finalLabelColumn, controlPanel.getTransformationDataPanel().getCurrentExampleSet());
						if (op != null) {
							controlPanel.getTransformationDataPanel().applyOperatorToExampleSet(op, this, "normalization");
						} else {
							transformationDone("normalization");
						}
					}
				} else if (identifier.equals("normalization")) {
					if (!normalization) {
						transformationDone("done");
					} else {
						SimpleDataPathOperator op = getNormalization(finalLabelColumn, controlPanel.getTransformationDataPanel().getCurrentExampleSet());
						if (op != null) {
							controlPanel.getTransformationDataPanel().applyOperatorToExampleSet(op, this, "done");
						} else {
							transformationDone("done");
						}
					}
				} else if (identifier.equals("done")) {
					// End of the chain; the dialog is released only after the last stage reports,
					// or directly when every later stage was skipped.
					dispose();
				}
			}
		};
		trafoListener.transformationDone(null);
	}

	/**
	 * Keeps the target column out of the removal set. Logs creation failure and returns null,
	 * which makes the chain skip this stage.
	 */
	private SimpleDataPathOperator getLowQualityRemoval(SelectedColumn labelColumn, ExampleSet exampleSet, PreparationStatistics stats) {
		try {
			Set<String> columnsToKeep = new HashSet<>();
			if (labelColumn != null) {
				columnsToKeep.add(labelColumn.getAttributeName());
			}
			// The threshold values must stay equal to those NextAction uses for the quality
			// preview, so the columns shown there are the ones removed here.
			return RemoveLowQualityTransformation.getOperator("Remove Low Quality", exampleSet, stats,
					0.7, 0.99,0.9, 0.7, 50, columnsToKeep, false);
		} catch (OperatorCreationException e) {
			LogService.getRoot().log(Level.SEVERE, "Cannot remove low quality columns for auto cleansing.", e);
			return null;
		}
	}

	/**
	 * Collects only non-target columns that have at least one missing value. Each collected column
	 * goes into selectedColumns and into at most one of the numerical, nominal or date lists.
	 */
	private SimpleDataPathOperator getMissingValueHandling(SelectedColumn labelColumn, ExampleSet exampleSet, PreparationStatistics statistics) {
		List<SelectedColumn> selectedColumns = new LinkedList<>();
		List<SelectedColumn> numericalColumns = new LinkedList<>();
		List<SelectedColumn> nominalColumns = new LinkedList<>();
		List<SelectedColumn> dateColumns = new LinkedList<>();
		Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (labelColumn != null && labelColumn.getAttributeName().equals(attribute.getName())) {
				continue;
			}
			if (statistics.getMissingHandler().getMissing(attribute) <= 0) {   // only keep attributes with missing values
				continue;
			}
			SelectedColumn selectedColumn = new SelectedColumn(attribute.getName(), attribute.getValueType());
			selectedColumns.add(selectedColumn);
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NUMERICAL)) {
				numericalColumns.add(selectedColumn);
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NOMINAL)) {
				nominalColumns.add(selectedColumn);
			} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.DATE_TIME)) {
				dateColumns.add(selectedColumn);
			}
		}
		try {
			// Numerical gaps get the average, nominal gaps the value "MISSING", and date gaps the
			// minimum; a creation failure is logged and the stage is skipped.
			return ReplaceMissingTransformation.getOperator("Replace Missing", selectedColumns,
					numericalColumns, nominalColumns, dateColumns, true, ReplaceMissingTransformation.NumericalReplacements.AVERAGE, 0.0,
					ReplaceMissingTransformation.NominalReplacements.SPECIFIC_VALUE, "MISSING", ReplaceMissingTransformation.DateReplacements.MINIMUM,
					null);
		} catch (OperatorCreationException e) {
			LogService.getRoot().log(Level.SEVERE, "Cannot replace missing values for auto cleansing.", e);
			return null;
		}
	}

	/**
	 * Passes every non-target column, whatever its type, together with the example set to the
	 * dummy-encoding operator.
	 */
	private SimpleDataPathOperator getDummyEncoding(SelectedColumn labelColumn, ExampleSet exampleSet) {
		List<SelectedColumn> selectedColumns = new LinkedList<>();
		Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (labelColumn != null && labelColumn.getAttributeName().equals(attribute.getName())) {
				continue;
			}
			SelectedColumn selectedColumn = new SelectedColumn(attribute.getName(), attribute.getValueType());
			selectedColumns.add(selectedColumn);
		}
		try {
			return DummyEncodingTransformation.getOperator("Dummy Encoding", selectedColumns, exampleSet);
		} catch (OperatorCreationException e) {
			LogService.getRoot().log(Level.SEVERE, "Cannot perform dummy encoding for auto cleansing.", e);
			return null;
		}
	}

	/**
	 * Passes every non-target column to the discretization operator with 2 and the FREQUENCY type;
	 * a creation failure is logged and the stage is skipped.
	 */
	private SimpleDataPathOperator getDiscretization(SelectedColumn labelColumn, ExampleSet exampleSet) {
		List<SelectedColumn> selectedColumns = new LinkedList<>();
		Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (labelColumn != null && labelColumn.getAttributeName().equals(attribute.getName())) {
				continue;
			}
			SelectedColumn selectedColumn = new SelectedColumn(attribute.getName(), attribute.getValueType());
			selectedColumns.add(selectedColumn);
		}
		try {
			return DiscretizationTransformation.getOperator("Discretization", selectedColumns,
					2, DiscretizationTransformation.DiscretizationTypes.FREQUENCY);
		} catch (OperatorCreationException e) {
			LogService.getRoot().log(Level.SEVERE, "Cannot perform discretization for auto cleansing.", e);
			return null;
		}
	}

	/**
	 * Selects only numeric non-target columns and returns null when there are none, so the chain
	 * skips PCA instead of building an operator with no input.
	 */
	private SimpleDataPathOperator getPCA(SelectedColumn labelColumn, ExampleSet exampleSet) {
		List<SelectedColumn> selectedColumns = new LinkedList<>();
		Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (labelColumn != null && labelColumn.getAttributeName().equals(attribute.getName())) {
				continue;
			}
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NUMERICAL)) {
				SelectedColumn selectedColumn = new SelectedColumn(attribute.getName(), attribute.getValueType());
				selectedColumns.add(selectedColumn);
			}
		}
		if (selectedColumns.isEmpty()) {
			return null;
		}
		try {
			// Uses KEEP_VARIANCE with 0.99 and passes the count of numeric columns found as the
			// last argument.
			return PCATransformation.getOperator("PCA", selectedColumns,
					PCATransformation.PCATypes.KEEP_VARIANCE, 0.99, selectedColumns.size());
		} catch (OperatorCreationException e) {
			LogService.getRoot().log(Level.SEVERE, "Cannot perform PCA for auto cleansing.", e);
			return null;
		}
	}

	/**
	 * Selects only numeric non-target columns from the data as it is after the earlier stages. It
	 * returns null when none remain, which lets the chain move on to the done stage.
	 */
	private SimpleDataPathOperator getNormalization(SelectedColumn labelColumn, ExampleSet exampleSet) {
		List<SelectedColumn> selectedColumns = new LinkedList<>();
		Iterator<Attribute> attributeIterator = exampleSet.getAttributes().allAttributes();
		while (attributeIterator.hasNext()) {
			Attribute attribute = attributeIterator.next();
			if (labelColumn != null && labelColumn.getAttributeName().equals(attribute.getName())) {
				continue;
			}
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.NUMERICAL)) {
				SelectedColumn selectedColumn = new SelectedColumn(attribute.getName(), attribute.getValueType());
				selectedColumns.add(selectedColumn);
			}
		}
		if (selectedColumns.isEmpty()) {
			return null;
		}
		try {
			// Requests a Z_TRANSFORMATION with 0.0 and 1.0; a creation failure is logged and
			// returns null, and the chain still reaches the done stage.
			return NormalizationTransformation.getOperator("Normalization", selectedColumns,
					NormalizationTransformation.NormalizationTypes.Z_TRANSFORMATION, 0.0, 1.0);
		} catch (OperatorCreationException e) {
			LogService.getRoot().log(Level.SEVERE, "Cannot perform normalization for auto cleansing.", e);
			return null;
		}
	}
}
