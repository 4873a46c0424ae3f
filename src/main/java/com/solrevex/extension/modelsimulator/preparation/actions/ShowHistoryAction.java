package com.solrevex.extension.modelsimulator.preparation.actions;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.DataPathOperationException;
import com.solrevex.extension.modelsimulator.preparation.DataSetsPanel;
import com.solrevex.extension.modelsimulator.preparation.HistoryPanel;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This class is used as the action listener to show the data modifications history of a repository
 * entry as a list. By selecting a list entry it is possible to copy the data at this state into a
 * new repository entry. Alternatively, the data can be rolled back to this state. <p>
 */
public class ShowHistoryAction extends AbstractAction {

	private static final long serialVersionUID = -948127729848582823L;

	/**
	 * Constructor for the history action
	 */
	public ShowHistoryAction() {
		super(I18N.getGUILabel("model_explorer.action.history"));
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.history.tip"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final DataSetsPanel dataSetsPanel = MainView.getSingleton().getDataSetsPanel();
		final DataPath dataPath = dataSetsPanel.getSelectedDataPath();

		// no data selected: abort
		if (dataPath == null) {
			return;
		}

		UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_HISTORY);

		// show history dialog so the user can roll back
		final JDialog historyDialog = new JDialog(PluginInitModelSimulator.getMainApplicationFrame(),
				I18N.getGUIMessage("gui.dialog.model_explorer.history.title",
						dataPath.getDataName()), true);
		// The dialog is modal, so setVisible(true) at the end blocks until a button disposes the
		// dialog or the window is closed.
		historyDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		final JPanel mainPanel = new JPanel(new BorderLayout());
		final HistoryPanel historyPanel = new HistoryPanel(
				I18N.getGUIMessage("gui.dialog.model_explorer.history.title", dataPath.getDataName()),
				dataPath.getAllTransformations());
		mainPanel.add(historyPanel, BorderLayout.CENTER);

		// the dialog buttons
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// the roll-back button
		final JButton rollBackButton = new JButton(I18N.getGUILabel("model_explorer.history.button.rollback"));
		rollBackButton.setToolTipText(I18N.getGUILabel("model_explorer.history.button.rollback.tip"));

		rollBackButton.addActionListener(actionEvent -> {
			final int confirm = JOptionPane.showConfirmDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.model_explorer.history.rollback.message"),
					I18N.getGUIMessage("gui.dialog.model_explorer.history.rollback.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (confirm == JOptionPane.OK_OPTION) {

				// changes to calculation view
				MainView.getSingleton()
						.changeView(MainView.Views.CALCULATION, dataPath);

				// starts a MultiSwing worker to roll back the selected data path
				new MultiSwingWorker<Void, Void>() {

					// The worker stores the failure here so that done(), which runs on the event
					// thread, can show it.
					private DataPathOperationException exception;

					@Override
					protected Void doInBackground() {
						UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_ROLLBACK_COMMIT);
						// rolls the selected data path back to the selected history entry
						try {
							// The captured dataPath is used, so a later change of the panel's
							// selection does not affect which data set is rolled back.
							dataPath.rollBack(historyPanel.getSelectedIndex());
						} catch (DataPathOperationException ex) {
							exception = ex;
						}
						return null;
					}

					@Override
					protected void done() {
						if (exception != null) {
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), exception.getMessage(), "Roll-back Failed", JOptionPane.ERROR_MESSAGE);
						}
						// reselect the dataPath to refresh detail view
						MainView.getSingleton().setSelectedDataPath(dataPath, null);
					}
				}.execute();
			}
			// The dialog is disposed whether or not the user confirmed. The worker keeps running
			// after the dialog is gone.
			historyDialog.dispose();
		});
		rollBackButton.setMargin(new Insets(0, 0, 0, 6));
		// Roll-back and copy stay disabled until the selection listener below reports an index of
		// 0 or more.
		rollBackButton.setEnabled(false);
		buttonPanel.add(rollBackButton);

		// the copy button
		final JButton copyButton = new JButton(I18N.getGUILabel("model_explorer.history.button.copy"));
		copyButton.setToolTipText(I18N.getGUILabel("model_explorer.history.button.copy.tip"));

		copyButton.addActionListener(e12 -> {
			final int confirm = JOptionPane.showConfirmDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.model_explorer.history.copy.message"),
					I18N.getGUIMessage("gui.dialog.model_explorer.history.copy.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (confirm == JOptionPane.OK_OPTION) {
				// changes to calculation view
				MainView.getSingleton()
						.changeView(MainView.Views.CALCULATION, dataPath);
				new MultiSwingWorker<Void, Void>() {
					private DataPath copiedDataPath;
					private DataPathOperationException exception;

					@Override
					protected Void doInBackground() {
						UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_ROLLBACK_COPY);
						//creates a new data path with a truncated history
						copiedDataPath = null;
						try {
							copiedDataPath = dataPath.copyFromHistory(historyPanel.getSelectedIndex());
						} catch (DataPathOperationException ex) {
							exception = ex;
						}
						return null;
					}

					@Override
					protected void done() {
						if (exception != null) {
							JOptionPane.showMessageDialog(PluginInitModelSimulator.getMainApplicationFrame(), exception.getMessage(), I18N.getGUIMessage("gui.dialog.model_explorer.history.copy.failed.title"), JOptionPane.ERROR_MESSAGE);
						}
						// On failure only the error is shown and no new data path is added.
						if (copiedDataPath != null) {
							MainView.getSingleton().addDataPath(copiedDataPath);
						}
					}
				}.execute();
			}
			historyDialog.dispose();
		});
		copyButton.setEnabled(false);
		buttonPanel.add(copyButton);

		// the close button
		final JButton closeButton = new JButton(I18N.getGUILabel("model_explorer.history.button.close"));
		closeButton.setToolTipText(I18N.getGUILabel("model_explorer.history.button.close.tip"));
		closeButton.addActionListener(actionEvent -> {
			// The cancel statistic is logged only by this button, not when the window is closed
			// through its frame.
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_STANDARD_DATA_ROLLBACK_CANCEL);
			historyDialog.dispose();
		});
		buttonPanel.add(closeButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		// A negative index means nothing is selected, which disables both actions again.
		historyPanel.addSelectionListener(e1 -> {
			int selectedIndex = historyPanel.getSelectedIndex();
			rollBackButton.setEnabled(selectedIndex >= 0);
			copyButton.setEnabled(selectedIndex >= 0);
		});

		historyDialog.getContentPane().add(mainPanel);
		historyDialog.setSize(600, 400);
		historyDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
		// Every listener must be attached before this call, because it blocks until the modal
		// dialog is hidden.
		historyDialog.setVisible(true);
	}
}
