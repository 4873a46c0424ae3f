/*
 * Builds the merge screen. A card layout switches between a merge card, which holds an
 * update-preview button and a warning label above a MergeViewer, and a wait card with an
 * indeterminate progress bar. MergeControlPanel supplies the left bar. Both it and the viewer are
 * built with this panel, whose package-private methods toggle the update button, swap cards and
 * refresh action states. The merge action starts disabled and is enabled only while the viewer
 * holds a current merge operator. Committing hands that single operator, the viewer's example set
 * and its column widths to the main view.
 */
package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.MergeDataPathOperator;
import com.solrevex.extension.modelsimulator.preparation.TurboPrepGUIUtility;
import com.solrevex.extension.modelsimulator.preparation.ViewProvider;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ActionBar;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.tools.FontTools;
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
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Implements the TurboPrep merge panel, where data sets can be merged together
 *
 */
public class MergePanel extends JPanel implements ViewProvider {

	private static final long serialVersionUID = -5700670693140969080L;
	/**
	 * These localized labels also serve as the keys for looking up actions in the ActionBar, so
	 * the same string must be used when adding an action and when enabling it.
	 */
	private static final String MERGE_ACTION_KEY = I18N.getGUILabel("turbo_prep.merge.action.commit");
	private static final String CANCEL_ACTION_KEY = I18N.getGUILabel("turbo_prep.merge.action.cancel");

	/**
	 * Card names for contentLayout; each must match the name used when the card is added and when
	 * it is shown.
	 */
	private static final String MERGE_VIEW = "merge";
	private static final String PREP_VIEW = "prep";

	/**
	 * The label is never removed. It is hidden by painting it white on the white panel, so its
	 * space stays reserved.
	 */
	private static final String UPDATE_WARNING = I18N.getGUILabel("turbo_prep.merge.update_warning");

	private final MainView mainView;

	private MergeControlPanel mergeControlPanel;

	private ActionBar actionBar;
	private WebButton updateButton;
	private JLabel updateWarningLabel;

	private MergeViewer mergeViewer;

	private JPanel contentPanel;
	private CardLayout contentLayout;

	/**
	 * Creates the panel
	 *
	 * @param mainView the main view
	 */
	public MergePanel(MainView mainView) {
		this.mainView = mainView;
		initGUI();
	}

	/**
	 * Initializes the GUI
	 */
	private void initGUI() {
		// At this point updateButton, updateWarningLabel and mergeViewer are still null. Any
		// callback into this panel during construction therefore meets the null checks in
		// setUpdateButtonEnabled and updateActionStates.
		mergeControlPanel = new MergeControlPanel(this);
		actionBar = new ActionBar();

		actionBar.addAction(MERGE_ACTION_KEY, new MergeAction(), true);
		// Merge stays disabled until updateActionStates finds a current merge operator in the
		// viewer.
		actionBar.setActionEnabled(MERGE_ACTION_KEY, false);
		actionBar.addAction(CANCEL_ACTION_KEY, new CancelAction());

		setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		contentLayout = new CardLayout();
		contentPanel = new JPanel(contentLayout);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		contentPanel.setBackground(Color.WHITE);
		add(contentPanel, BorderLayout.CENTER);

		// merge panel index MERGE_VIEW
		JPanel mergePanel = new JPanel(new BorderLayout());

		// A local class so it can reach the mergeControlPanel field. A click logs the usage event
		// and asks the control panel to rebuild the preview table.
		class UpdatePreviewAction extends IconAction {

			private static final long serialVersionUID = -2441033910940853084L;

			private UpdatePreviewAction() {
				super(I18N.getGUILabel("model_explorer.action.update_preview"), "refresh_icon_16.png",
						"refresh_highlight_icon_16.png", "refresh_disabled_icon_16.png", "refresh_white_icon_16.png");
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_MERGE_UPDATE_PREVIEW);
				mergeControlPanel.updateTable();
			}
		}
		updateButton = new WebButton(new UpdatePreviewAction());
		updateButton.setToolTipText(I18N.getGUILabel("model_explorer.action.update_preview.tip"));
		JPanel updateButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		updateButtonPanel.setBackground(Color.WHITE);
		updateButtonPanel.add(updateButton);
		// Starts white, so it is invisible. setUpdateButtonEnabled(true) repaints it in the
		// warning color.
		updateWarningLabel = new JLabel(UPDATE_WARNING);
		updateWarningLabel.setForeground(Color.WHITE);
		updateWarningLabel.setFont(FontTools.getFont(Font.MONOSPACED, Font.PLAIN, 12));
		updateButtonPanel.add(updateWarningLabel);
		mergePanel.add(updateButtonPanel, BorderLayout.NORTH);

		mergeViewer = new MergeViewer(this);
		mergePanel.add(mergeViewer, BorderLayout.CENTER);
		contentPanel.add(mergePanel, MERGE_VIEW);

		// data preparation panel with progress bar, index PREP_VIEW
		JPanel dataPrepPanel = new JPanel(new GridBagLayout());
		dataPrepPanel.setBackground(Color.WHITE);
		// Each component takes its own full-width row (gridwidth REMAINDER). The label and the bar
		// have weighty 0, so all spare height goes to the two glue rows, split 0.45 above and 0.55
		// below. This places the label and bar slightly above the vertical centre.
		GridBagConstraints prepC = new GridBagConstraints();
		prepC.fill = GridBagConstraints.BOTH;
		prepC.weightx = 1.0;
		prepC.weighty = 0.45;
		prepC.anchor = GridBagConstraints.NORTHWEST;
		prepC.gridwidth = GridBagConstraints.REMAINDER;
		prepC.insets = new Insets(0, 0, 1, 0);
		dataPrepPanel.add(Box.createVerticalGlue(), prepC);
		prepC.weighty = 0.0;

		JLabel prepLabel = new JLabel(I18N.getGUILabel("turbo_prep.merge.performing"));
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

		// The merge card is visible first; the wait card appears only through
		// switchToPreparationWaitScreen.
		contentLayout.show(contentPanel, MERGE_VIEW);
	}

	@Override
	public ActionBar getActionBar() {
		return actionBar;
	}

	@Override
	public Component getLeftBarComponent() {
		return mergeControlPanel;
	}

	@Override
	public Component getMainComponent() {
		return this;
	}

	@Override
	public void cleanUp() {
	}

	/**
	 * Updates after data path change
	 *
	 * @param selectedDataPath the selected data path
	 */
	public void updateDataPath(DataPath selectedDataPath) {
		// Type unification runs on the selected path's current example set before the control
		// panel and the viewer are updated with that path.
		DataPath.performTypeUnification(selectedDataPath.getCurrentExampleSet());
		mergeControlPanel.updateDataPath(selectedDataPath, mainView.getDataSetsPanel());
		mergeViewer.updateDataPath(selectedDataPath);
	}

	/**
	 * Sets the update button enabled
	 *
	 * @param enabled true to enable the button; false to disable
	 */
	void setUpdateButtonEnabled(boolean enabled) {
		// Null checks allow calls that arrive before initGUI has assigned these fields.
		if (updateButton != null) {
			updateButton.setEnabled(enabled);
		}
		if (updateWarningLabel != null) {
			// Enabling the button reveals the warning in the warning color; disabling it hides the
			// warning again by setting the foreground to white.
			updateWarningLabel.setForeground(enabled ? ChartTools.WARNING_COLOR : Color.WHITE);
		}
	}

	/**
	 * Disables the controls and switches to a waiting screen during the merge preparation process
	 */
	void switchToPreparationWaitScreen() {
		// Disables every action, including cancel, and the control panel, so the user has no input
		// until switchToMergeScreen re-enables them.
		actionBar.setAllActionsEnabled(false);
		mergeControlPanel.setAllEnabled(false);
		contentLayout.show(contentPanel, PREP_VIEW);
	}

	/**
	 * Switches back to the merge screen
	 */
	void switchToMergeScreen() {
		mergeControlPanel.setAllEnabled(true);
		// This turns merge back on unconditionally. The updateActionStates call at the end must
		// come after it, so merge is disabled again when no operator exists.
		actionBar.setAllActionsEnabled(true);
		mainView.setInfoLine(MainView.Views.MERGE);
		contentLayout.show(contentPanel, MERGE_VIEW);
		updateActionStates();
	}

	/**
	 * @return the merge viewer
	 */
	MergeViewer getMergeViewer() {
		return mergeViewer;
	}

	/**
	 * Updates the action bar states
	 */
	void updateActionStates() {
		if (mergeViewer != null) {
			// A current operator hides the warning. With no operator the label's color is left
			// unchanged here.
			if (mergeViewer.getCurrentMergeOperator() != null) {
				updateWarningLabel.setForeground(Color.WHITE);
			}
			if (actionBar != null) {
				actionBar.setActionEnabled(MERGE_ACTION_KEY, (mergeViewer.getCurrentMergeOperator() != null));
			}
		}
	}

	/**
	 * Action performed when clicking the merge button in merge Panel
	 */
	private class MergeAction extends IconAction {

		private static final long serialVersionUID = 1779706649336664481L;

		MergeAction() {
			super(MERGE_ACTION_KEY, "merge_icon_16.png", "merge_highlight_icon_16.png", "merge_disabled_icon_16.png",
					"merge_white_icon_16.png");
			putValue(SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.merge.action.commit.tip"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_MERGE_COMMIT);
			MergeDataPathOperator currentMerge = mergeViewer.getCurrentMergeOperator();
			// Without a current operator the click only logs the usage event.
			if (currentMerge != null) {
				// The main view takes a list, so the single merge operator is wrapped in one. The
				// viewer's column widths are passed along as the desired widths.
				List<DataPathOperator> mergeList = new LinkedList<>();
				mergeList.add(currentMerge);
				Map<String, Integer> desiredWidths = mergeViewer.getColumnWidths();
				mainView.applyTransformations(mergeList, mergeViewer.getCurrentExampleSet(), null, true, desiredWidths);
			}
		}
	}

	/**
	 * Action performed when clicking the cancel button in merge Panel
	 */
	private class CancelAction extends AbstractAction {

		private static final long serialVersionUID = -5253815946201411277L;

		CancelAction() {
			super(CANCEL_ACTION_KEY);
			putValue(SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.merge.action.cancel.tip"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_MERGE_CANCEL);
			// Confirmation is asked only when a merge operator exists. Any dialog result other
			// than OK_OPTION keeps the merge screen open.
			if (mergeViewer.getCurrentMergeOperator() != null) {
				int result = TurboPrepGUIUtility.showDiscardChangesDialog("gui.dialog.turbo_prep.discard_changes.merge.message");
				if (result == JOptionPane.OK_OPTION) {
					mainView.cancel();
				}
			} else {
				mainView.cancel();
			}
		}
	}
}
