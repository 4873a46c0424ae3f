/*
 * Fetches an example set off the Swing event thread while a small waiting dialog is shown, then
 * hands the result to a subclass. loggedActionPerformed opens the dialog and starts a
 * MultiSwingWorker. The worker's doInBackground calls the supplier, and its done step closes the
 * dialog, reports any failure, and refuses view-wrapper sets. Only a set that gets past all of
 * these checks reaches handleExampleSet, and getName supplies the text the dialog and messages
 * show.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.adaption.belt.TableViewingTools;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * Abstract Result action that extracts the example set from the result if suitable and shows the waiting dialog.
 * Consequently, never operates directly on TDTables / Belt DataTables.
 */
abstract class AbstractResultsAction extends ResourceAction {

	private static final long serialVersionUID = 3207814144159902133L;
	protected static final String UNKNOWN_SOURCE = "Unknown source";
	/**
	 * Transient, so the supplier is not written when the action is serialized and is null in a
	 * deserialized instance; it is called once per action run from the worker thread.
	 */
	private transient Supplier<ExampleSet> exampleSetSupplier;

	/**
	 * Constructor
	 *
	 * @param exampleSetSupplier
	 * 		provider for a data table
	 * @param i18nKey
	 * 		key of the action
	 */
	AbstractResultsAction(final Supplier<ExampleSet> exampleSetSupplier, final String i18nKey) {
		super(i18nKey);
		this.exampleSetSupplier = exampleSetSupplier;
	}

	@Override
	public void loggedActionPerformed(final ActionEvent e) {

		// The dialog is non-modal, so this call returns at once and the dialog is already visible
		// when the worker starts.
		JDialog waitingDialog = showWaitingDialog(getName());

		MultiSwingWorker<ExampleSet, Void> exampleSetGetter = new MultiSwingWorker<ExampleSet, Void>() {

			@Override
			protected ExampleSet doInBackground() throws Exception {
				try {
					return exampleSetSupplier.get();
				} catch (OutOfMemoryError err) {
					throw new DataSetTooBigException();
				}
			}

			protected void done() {

				// The dialog is hidden and disposed before any result handling, so it is gone even
				// when an error dialog follows or the method returns early.
				if (waitingDialog.isVisible()) {
					waitingDialog.setVisible(false);
					waitingDialog.dispose();
				}

				final ExampleSet exampleSet;
				try {
					exampleSet = this.get();
				} catch (InterruptedException ie) {
					return;
				} catch (ExecutionException err) {
					if (err.getCause() instanceof DataSetTooBigException) {
						SwingTools.showVerySimpleErrorMessage("model_explorer.cannot_convert_too_big");
					} else {
						SwingTools.showSimpleErrorMessage("model_explorer.error_opening", err, err.getMessage());
					}
					return;
				}

				// A view wrapper is not passed on; the user is told to open the data directly,
				// using this action's name in the message.
				if (TableViewingTools.isViewWrapper(exampleSet)) {
					SwingTools.showMessageDialog("model_explorer.open_directly", AbstractResultsAction.this.getName());
					return;
				}

				handleExampleSet(exampleSet);
			}
		};
		exampleSetGetter.execute();

	}

	/**
	 * Handle the extracted example set
	 * @param exampleSet
	 * 		the extracted example set
	 */
	protected abstract void handleExampleSet(ExampleSet exampleSet);

	/**
	 * Gets the current name of the action
	 *
	 * @return the name
	 */
	protected abstract String getName();

	/**
	 * Builds and shows a fixed 350 by 120 non-modal dialog centred on the main frame;
	 * DO_NOTHING_ON_CLOSE stops the user closing it, so only the caller's own hide and dispose
	 * remove it. The title and the label use the same message key, and only the label gets forWhat
	 * as an argument.
	 */
	static JDialog showWaitingDialog(String forWhat) {
		JDialog waitingDialog = new JDialog(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.message.model_explorer.waiting.title"), false);
		waitingDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		waitingDialog.getContentPane().setBackground(Color.WHITE);
		JLabel waitingLabel = new JLabel(I18N.getGUIMessage("gui.dialog.message.model_explorer.waiting.title", forWhat));
		waitingLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		waitingDialog.getContentPane().add(waitingLabel);
		waitingDialog.setSize(350, 120);
		waitingDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
		waitingDialog.setVisible(true);
		return waitingDialog;
	}

	/**
	 * Private marker carrying no message; it exists only to be recognised as the cause in done().
	 */
	private static class DataSetTooBigException extends Exception {
		private static final long serialVersionUID = 3792630533731662066L;
	}
}
