/*
 * Opens a modal dialog that lists every transformation of an UndoComponent and lets the user roll
 * back to a selected entry. A HistoryPanel shows getAllTransformations(), but only the last
 * getUndoSize() entries have a stored undo step, so a selection listener enables the roll-back
 * button only for those. On roll back, the UndoManager pops steps down to the one matching the
 * selection, the transformation list is cut to the selected index, and that step goes to
 * performUndo. Both buttons dispose the dialog and log a usage event tagged with the view name.
 */
package com.solrevex.extension.modelsimulator.preparation.transformation.undo;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.preparation.HistoryPanel;
import com.solrevex.extension.modelsimulator.preparation.MainView;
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
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Action for showing the transformation/preparation history.
 *
 */
public class ShowTransformationsAction extends AbstractAction {

	private static final long serialVersionUID = -1720331778663909640L;
	/**
	 * Used only as the tag passed with view.name() to each usage-statistics call.
	 */
	private final MainView.Views view;
	/**
	 * Supplies the undo manager, the live transformation list and performUndo, all of which are
	 * read at each use rather than cached.
	 */
	private final UndoComponent undoComponent;

	/**
	 * Simple constructor. Does nothing when performed if {@link UndoComponent#getUndoManager()} is {@code null}.
	 *
	 * @param undoComponent
	 * 		the parent component
	 */
	public ShowTransformationsAction(final UndoComponent undoComponent, final MainView.Views view) {
		super(I18N.getGUILabel("turbo_prep.transformation.action.history"));
		this.undoComponent = undoComponent;
		this.view = view;
		putValue(SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.transformation.action.history.tip"));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The manager is fetched again at each invocation, so a manager set on the component after
		// construction is picked up; with none, not even the usage event is logged.
		if (undoComponent.getUndoManager() == null) {
			return;
		}
		UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_HISTORY, view.name());
		// The dialog is modal, so the setVisible(true) at the end blocks until a button disposes it
		// or the window is closed.
		JDialog historyDialog = new JDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.turbo_prep.transformation.current"), true);
		historyDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel mainPanel = new JPanel(new BorderLayout());
		HistoryPanel historyPanel = new HistoryPanel(
				I18N.getGUIMessage("gui.dialog.turbo_prep.transformation.current"),
                undoComponent.getAllTransformations());
		mainPanel.add(historyPanel, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JButton rollBackButton = new JButton(I18N.getGUILabel("turbo_prep.transformation.button.roll_back"));
		rollBackButton.setToolTipText(I18N.getGUILabel("turbo_prep.transformation.button.roll_back.tip"));
		rollBackButton.addActionListener(e1 -> {
			int selectedIndex = historyPanel.getSelectedIndex();
			int totalNumberOfEntries = historyPanel.getNumberOfEntries();

			// Only the last undoSize entries can be rolled back. Example: 8 entries and 3 stored
			// steps give a first undoable index of 5; selecting 6 calls goToStep(1), which pops
			// steps 2 and 1 and returns step 1. This guard repeats the enabling rule, so a stray
			// click on a non-undoable entry changes nothing.
			if (selectedIndex >= totalNumberOfEntries - undoComponent.getUndoManager().getUndoSize()) {
				UndoStep undoStep = undoComponent
						.getUndoManager()
						.goToStep(selectedIndex - (totalNumberOfEntries - undoComponent.getUndoManager().getUndoSize()));
				// Trims the list to selectedIndex entries, so the selected entry and all later
				// ones are removed; in the example above, entries 6 and 7 go and 6 remain.
				while (undoComponent.getAllTransformations().size() > selectedIndex) {
					undoComponent.getAllTransformations().remove(undoComponent.getAllTransformations().size() - 1);
				}
				// This runs after the list is trimmed, so performUndo sees the shortened history
				// together with the restored step.
				undoComponent.performUndo(undoStep);
			}
			// The dialog closes and the commit event is logged even when the guard above skipped
			// the roll back.
			historyDialog.dispose();
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_ROLLBACK_COMMIT, view.name());
		});
		rollBackButton.setMargin(new Insets(0, 0, 0, 6));
		// Starts disabled because nothing is selected when the dialog opens.
		rollBackButton.setEnabled(false);
		buttonPanel.add(rollBackButton);
		// Rechecks the same threshold as the roll-back handler: a negative index means no
		// selection, and indices below entries minus undo size have no stored step.
		historyPanel.addSelectionListener(e1 -> {
			int selectedIndex = historyPanel.getSelectedIndex();
			if (selectedIndex < 0) {
				rollBackButton.setEnabled(false);
				return;
			}
			int totalNumberOfEntries = historyPanel.getNumberOfEntries();
			if (selectedIndex < totalNumberOfEntries - undoComponent.getUndoManager().getUndoSize()) {
				rollBackButton.setEnabled(false);
				return;
			}
			rollBackButton.setEnabled(true);
		});

		JButton closeButton = new JButton(I18N.getGUILabel("turbo_prep.transformation.button.close"));
		closeButton.setToolTipText(I18N.getGUILabel("turbo_prep.transformation.button.close.tip"));
		// Closing with this button logs a cancel event; closing through the window frame disposes
		// the dialog without logging anything.
		closeButton.addActionListener(actionEvent -> {
			UsageStatistics.logTurboPrepAction(UsageStatistics.TP_TRANSFORMATION_ROLLBACK_CANCEL, view.name());
			historyDialog.dispose();
		});
		buttonPanel.add(closeButton);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);

		historyDialog.getContentPane().add(mainPanel);
		historyDialog.setSize(600, 400);
		historyDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
		historyDialog.setVisible(true);
	}
}
