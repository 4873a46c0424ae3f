/*
 * Hosts the generate view of the preparation screen. It gives the main view an action bar with
 * commit, clear and cancel, a left bar holding a GenerateControlPanel, and a main area. That main
 * area uses a card layout to switch between a GenerateViewer and a wait screen with an
 * indeterminate progress bar. One ColumnNameTransferHandler is shared by the control panel and the
 * viewer. The viewer receives this panel, whose package-private methods swap the cards and refresh
 * the action states. updateDataPath feeds a new data path to the column list and the viewer, and
 * committing hands the viewer's current operator to the MainView.
 */
package com.solrevex.extension.modelsimulator.preparation.generate;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.SimpleDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.TurboPrepGUIUtility;
import com.solrevex.extension.modelsimulator.preparation.ViewProvider;
import com.solrevex.extension.modelsimulator.preparation.columndrag.ColumnNameTransferHandler;
import com.solrevex.extension.modelsimulator.ui.ActionBar;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Main {@link JPanel} for showing the interface for constructing a single generate operation for TurboPrep
 */
public class GeneratePanel extends JPanel implements ViewProvider {

	private static final long serialVersionUID = -4251904160150596336L;

	// string constants used in this class

	private static final String GENERATE_ACTION_KEY = I18N.getGUILabel("turbo_prep.generate.action.commit");
	/**
	 * These localized labels serve both as action names and as keys in the action bar, so the same
	 * string must be used when enabling or disabling an action.
	 */
	private static final String CLEAR_ACTION_KEY = I18N.getGUILabel("turbo_prep.generate.action.clear");
	private static final String CANCEL_ACTION_KEY = I18N.getGUILabel("turbo_prep.generate.action.cancel");

	/**
	 * Card names for contentLayout; each must match the name used when the card was added.
	 */
	private static final String GENERATE_VIEW = "generate";
	private static final String PREP_VIEW = "prep";

	// Utility components

	private GenerateControlPanel generateControlPanel;

	private ActionBar actionBar;

	private final MainView mainView;

	// The main table view

	private GenerateViewer generateViewer;

	// Main layout

	private JPanel contentPanel;

	private CardLayout contentLayout;

	/**
	 * Commits the viewer's current operator. It does nothing when there is none, which is also the
	 * condition updateActionStates uses to disable this action.
	 */
	private class GenerateAction extends IconAction {

		private static final long serialVersionUID = 1696705115847321225L;

		GenerateAction() {
			super(GENERATE_ACTION_KEY, "generate_icon_16.png", "generate_highlight_icon_16.png",
					"generate_disabled_icon_16.png", "generate_white_icon_16.png");
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.generate.action.commit.tip"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_GENERATE_COMMIT);
			SimpleDataPathOperator currentAggregation = generateViewer.getCurrentGenerateOperator();
			if (currentAggregation != null) {
				// The operator is wrapped in a one-element list and passed, together with the
				// viewer's current example set, to MainView.applyTransformations.
				List<DataPathOperator> allTransformations = new LinkedList<>();
				allTransformations.add(currentAggregation);
				mainView.applyTransformations(allTransformations, generateViewer.getCurrentExampleSet(), null, false,
						null);
			}
		}
	}

	/**
	 * Asks for confirmation only while an operator is being built; with nothing built it clears at
	 * once. Any answer other than OK keeps the current state.
	 */
	private class ClearAction extends AbstractAction {

		private static final long serialVersionUID = -1205757511434456365L;

		ClearAction() {
			super(CLEAR_ACTION_KEY);
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.generate.action.clear.tip"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_GENERATE_CLEAR_ALL);
			if (generateViewer.getCurrentGenerateOperator() != null) {
				int result = TurboPrepGUIUtility
						.showDiscardChangesDialog("gui.label.turbo_prep.generate.panel.discard.column.message");
				if (result == JOptionPane.OK_OPTION) {
					clearAll();
				}
			} else {
				clearAll();
			}
		}
	}

	/**
	 * Follows the same confirmation rule as ClearAction, but on OK it leaves the view through
	 * mainView.cancel instead of clearing.
	 */
	private class CancelAction extends AbstractAction {

		private static final long serialVersionUID = -5253815946201411277L;

		CancelAction() {
			super(CANCEL_ACTION_KEY);
			putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.generate.action.cancel.tip"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_GENERATE_CANCEL);
			if (generateViewer.getCurrentGenerateOperator() != null) {
				int result = TurboPrepGUIUtility
						.showDiscardChangesDialog("gui.label.turbo_prep.generate.panel.discard.aggregation.message");
				if (result == JOptionPane.OK_OPTION) {
					mainView.cancel();
				}
			} else {
				mainView.cancel();
			}
		}
	}

	/**
	 * Constructor
	 *
	 * @param mainView
	 *            the main view
	 */
	public GeneratePanel(final MainView mainView) {
		super();
		this.mainView = mainView;
		initGUI();
	}

	private void initGUI() {

		// One handler instance is given to both the control panel and the viewer, so both use the
		// same column-name transfer handling.
		ColumnNameTransferHandler transferHandler = new ColumnNameTransferHandler();
		generateControlPanel = new GenerateControlPanel(transferHandler);

		actionBar = new ActionBar();
		actionBar.addAction(GENERATE_ACTION_KEY, new GenerateAction(), true);
		// Commit starts disabled until updateActionStates finds a current operator.
		actionBar.setActionEnabled(GENERATE_ACTION_KEY, false);
		actionBar.addAction(CLEAR_ACTION_KEY, new ClearAction());
		actionBar.addAction(CANCEL_ACTION_KEY, new CancelAction());

		setBackground(Color.WHITE);

		setLayout(new BorderLayout());

		contentLayout = new CardLayout();
		contentPanel = new JPanel(contentLayout);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		contentPanel.setBackground(Color.WHITE);
		add(contentPanel, BorderLayout.CENTER);

		// The viewer gets this panel as a back-reference, which it needs to reach the
		// package-private state methods below.
		generateViewer = new GenerateViewer(this, transferHandler);
		contentPanel.add(generateViewer, GENERATE_VIEW);

		// data preparation view with progress bar

		JPanel dataPrepPanel = new JPanel(new GridBagLayout());
		dataPrepPanel.setBackground(Color.WHITE);
		GridBagConstraints prepC = new GridBagConstraints();
		prepC.fill = GridBagConstraints.BOTH;
		prepC.weightx = 1;
		// Glue weights of 0.45 above and 0.55 below split the free height unevenly, so the label
		// and bar sit slightly above centre. For example, 200 spare pixels become 90 above and 110
		// below.
		prepC.weighty = 0.45;
		prepC.anchor = GridBagConstraints.NORTHWEST;
		prepC.gridwidth = GridBagConstraints.REMAINDER;
		prepC.insets = new Insets(0, 0, 1, 0);
		dataPrepPanel.add(Box.createVerticalGlue(), prepC);
		// The label and bar rows take no extra height, so all of it goes to the two glue rows.
		prepC.weighty = 0;
		JLabel prepLabel = new JLabel(I18N.getGUILabel("turbo_prep.generate.performing"));
		prepLabel.setFont(prepLabel.getFont().deriveFont(Font.ITALIC));
		JPanel labelCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		labelCenterPanel.setBackground(Color.WHITE);
		labelCenterPanel.add(prepLabel);

		dataPrepPanel.add(labelCenterPanel, prepC);
		JProgressBar indeterminateProgressBar = new JProgressBar();
		indeterminateProgressBar.setIndeterminate(true);
		JPanel barCenterPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		barCenterPanel.setBackground(Color.WHITE);
		barCenterPanel.add(indeterminateProgressBar);
		dataPrepPanel.add(barCenterPanel, prepC);
		prepC.weighty = 0.55;
		dataPrepPanel.add(Box.createVerticalGlue(), prepC);

		contentPanel.add(dataPrepPanel, PREP_VIEW);

		// start showing the main generate panel
		contentLayout.show(contentPanel, GENERATE_VIEW);
	}

	@Override
	public ActionBar getActionBar() {
		return actionBar;
	}

	@Override
	public Component getLeftBarComponent() {
		return generateControlPanel;
	}

	@Override
	public Component getMainComponent() {
		return this;
	}

	@Override
	public void cleanUp() {
		// Nothing to do
	}

	/**
	 * Updates the generate panel on activation
	 *
	 * @param dataPath
	 *            the currently selected {@link DataPath}
	 */
	public void updateDataPath(final DataPath dataPath) {

		// dataPath must be non-null. The column list is updated before the viewer gets the example
		// set, and the commit state is recomputed last.
		generateControlPanel.getColumnNamePanel().updateDataPath(dataPath);

		ExampleSet exampleSet = dataPath.getCurrentExampleSet();

		generateViewer.setOriginalExampleSet(exampleSet);

		updateActionStates();
	}

	/**
	 * Shows a wait screen and disables all actions before preparing a generate job
	 */
	void switchToPreparationWaitScreen() {
		// Disables the action bar and the control panel before switching cards, so no action can
		// be started while the wait screen is shown.
		actionBar.setAllActionsEnabled(false);
		generateControlPanel.setAllEnabled(false);
		contentLayout.show(contentPanel, PREP_VIEW);
	}

	/**
	 * Shows the UI again for the ongoing generate process and enables actions again
	 */
	void switchToGenerateScreen() {
		generateControlPanel.setAllEnabled(true);
		// All actions are enabled first, and then updateActionStates disables commit again if the
		// viewer has no operator. Swapping these two calls would leave commit enabled with nothing
		// to commit.
		actionBar.setAllActionsEnabled(true);
		mainView.setInfoLine(MainView.Views.GENERATE);
		contentLayout.show(contentPanel, GENERATE_VIEW);
		updateActionStates();
	}

	/**
	 * Determines whether the commit action should be enabled based on the current state of the GUI
	 */
	void updateActionStates() {
		// Commit is enabled exactly when the viewer reports a current operator.
		actionBar.setActionEnabled(GENERATE_ACTION_KEY, generateViewer.getCurrentGenerateOperator() != null);
	}

	/**
	 * Only the viewer is reset; the control panel and the selected data path stay as they are.
	 */
	private void clearAll() {
		generateViewer.clearAll();
	}

}
