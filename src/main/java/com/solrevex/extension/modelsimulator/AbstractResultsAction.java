/*
 * Fetches an example set from a supplier in a background worker while a waiting dialog is shown,
 * then hands the result on. loggedActionPerformed opens the dialog and starts a MultiSwingWorker
 * whose doInBackground calls the supplier. Its done method closes the dialog, reports failures,
 * refuses view wrappers, and otherwise passes the set to the subclass's handleExampleSet.
 * Subclasses choose the target through handleExampleSet and the label through getName, which also
 * appears in the waiting text.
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
 * Abstract action that fetches an {@link ExampleSet} in the background and hands it on.
 */
abstract class AbstractResultsAction extends ResourceAction {

	private static final long serialVersionUID = 3207814144159902133L;
	protected static final String UNKNOWN_SOURCE = I18N.getGUILabel("model_explorer.unknown_source");
	/**
	 * Transient, so the supplier is left out when the action is serialized; the worker calls it
	 * once per action invocation.
	 */
	private transient Supplier<ExampleSet> exampleSetSupplier;

	AbstractResultsAction(Supplier<ExampleSet> exampleSetSupplier, String i18nKey) {
		super(i18nKey);
		this.exampleSetSupplier = exampleSetSupplier;
	}

	@Override
	public void loggedActionPerformed(final ActionEvent e) {
		// The dialog is opened before the worker starts so that it is visible for the whole fetch;
		// done closes it.
		final JDialog waitingDialog = showWaitingDialog(this.getName());
		MultiSwingWorker<ExampleSet, Void> exampleSetGetter = new MultiSwingWorker<ExampleSet, Void>() {

			@Override
			protected ExampleSet doInBackground() throws Exception {
				// An OutOfMemoryError from the supplier becomes DataSetTooBigException so that
				// done can show the specific too-big message instead of the generic error.
				try {
					return AbstractResultsAction.this.exampleSetSupplier.get();
				} catch (OutOfMemoryError ome) {
					// catch out of memory error and throw DataSetTooBigException
					throw new DataSetTooBigException();
				}
			}

			@Override
			protected void done() {
				// The dialog is closed before any branch below can return, so no outcome leaves it
				// open.
				if (waitingDialog.isVisible()) {
					waitingDialog.setVisible(false);
					waitingDialog.dispose();
				}
				ExampleSet exampleSet;
				try {
					exampleSet = this.get();
				} catch (InterruptedException interrupted) {
					// An interrupted wait ends silently, without any message to the user.
					return;
				} catch (ExecutionException executionException) {
					// get wraps whatever doInBackground threw in an ExecutionException, so the
					// cause decides which message is shown.
					if (executionException.getCause() instanceof DataSetTooBigException) {
						SwingTools.showVerySimpleErrorMessage("model_explorer.cannot_convert_too_big");
					} else {
						SwingTools.showSimpleErrorMessage("model_explorer.error_opening", executionException,
								executionException.getMessage());
					}
					return;
				}

				// View-wrapper data is not handed on; a message naming this action's target is
				// shown instead.
				if (TableViewingTools.isViewWrapper(exampleSet)) {
					SwingTools.showMessageDialog("model_explorer.open_directly",
							AbstractResultsAction.this.getName());
				} else {
					AbstractResultsAction.this.handleExampleSet(exampleSet);
				}
			}
		};
		exampleSetGetter.execute();
	}

	protected abstract void handleExampleSet(ExampleSet exampleSet);

	protected abstract String getName();

	/** Shows a waiting window during data set preparation */
	static JDialog showWaitingDialog(String forWhat) { // NOSONAR
		// The dialog is modeless (last argument false), so it does not block the frame.
		JDialog waitingDialog = new JDialog(PluginInitModelSimulator.getMainApplicationFrame(),
				I18N.getGUIMessage("gui.dialog.message.model_explorer.waiting.title"), false);
		// The user cannot close it; only done in a worker hides and disposes it.
		waitingDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		waitingDialog.getContentPane().setBackground(Color.WHITE);
		JLabel waitingLabel = new JLabel(
				I18N.getGUIMessage("gui.dialog.message.model_explorer.waiting.title", forWhat));
		waitingLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		waitingDialog.getContentPane().add(waitingLabel);
		waitingDialog.setSize(350, 120); // NOSONAR
		waitingDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
		waitingDialog.setVisible(true);
		return waitingDialog;
	}

	/**
	 * Exception to be used if a data set is too big in order to be converted into internal {@link ExampleSet}
	 */
	private static class DataSetTooBigException extends Exception {

		private static final long serialVersionUID = 3792630533731662066L;

	}
}
