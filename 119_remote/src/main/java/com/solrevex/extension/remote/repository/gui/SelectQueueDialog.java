package com.solrevex.extension.remote.repository.gui;

import com.solrevex.extension.remote.gui.actions.RunRemoteNowAction;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.internal.remote.RemoteProcessEntry;
import com.solrevex.repository.internal.remote.RemoteRepository;
import com.solrevex.tools.I18N;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * A modal dialog box with a dropdown from which the user can select a queue for execution on a
 * remote repository. Once the selection is confirmed and the execution is started, the selection
 * is memorized and preselected the next time for the same repository. The queue list can be
 * reloaded via the refresh button.
 */
public class SelectQueueDialog extends ButtonDialog {

	/**
	 * Private inner class that fetches queue names from a given remote repository
	 */
	private class QueueFetcherSwingWorker extends SwingWorker<List<String>, String> {

		/** Remote repository to fetch queue names from */
		private RemoteRepository repository;

		/** List model {@link JComboBox} uses to display queue names */
		private DefaultComboBoxModel<String> model;

		/**
		 * Instantiates a new queue fetcher on a given remote repository showing the queues in a
		 * specific combo box model instance
		 *
		 * @param repository
		 *            the repository to fetch queues from
		 * @param model
		 *            the model to show queue names in
		 */
		public QueueFetcherSwingWorker(RemoteRepository repository, DefaultComboBoxModel<String> model) {
			this.repository = repository;
			this.model = model;
		}

		@Override
		protected List<String> doInBackground() throws Exception {
			// Runs off the EDT because the scheduler call may block; an empty result publishes
			// nothing, so the model stays empty.
			List<String> queueNames = repository.getScheduler().getQueueNames();
			// publish takes varargs, hence the array; the names reach process() on the EDT in one
			// batch.
			publish(queueNames.toArray(new String[queueNames.size()]));
			return queueNames;
		}

		@Override
		protected void process(List<String> chunks) {
			// A chunk list may merge several publish calls; names are appended in arrival order.
			for (String queueName : chunks) {
				model.addElement(queueName);
			}
		}

		@Override
		protected void done() {
			// done() runs on the EDT once doInBackground ends, also when it threw, so the refresh
			// button is re-enabled either way.
			updateComponents();
			try {
				get();
			} catch (InterruptedException | ExecutionException e) {
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				SwingTools.showSimpleErrorMessage(SelectQueueDialog.this, "runremotedialog.queues_failed", cause);
			}
		}
	}

	private static final long serialVersionUID = 1L;

	/** Preferred size of the queue combo box */
	private static final Dimension COMBOBOX_DIMENSION = new Dimension(250, 25);

	/** Fixed label which is displayed while waiting for the queue list from the repository */
	private static final String LOADING_QUEUES_LABEL = I18N.getGUILabel("run_now_remote_dialog.loading_queues");

	/** Fixed label which is displayed when repository has no queue names */
	private static final String NO_QUEUES_LABEL = I18N.getGUILabel("run_now_remote_dialog.no_queues");

	/**
	 * A simple map which memorizes the queue selections for repositories. Keys are repository names
	 * while values are queue names.
	 */
	private static final Map<String, String> QUEUE_SELECTION_MAP = new HashMap<>();

	/** The process entry that needs to be executed. */
	private RemoteProcessEntry processEntry;

	/** The ok button. */
	private JButton okButton;

	/** The refresh button. */
	private JButton refreshButton;

	/** The queue label. */
	private ResourceLabel queueLabel;

	/** The queue combobox. */
	private JComboBox<String> queueComboBox;

	/** Combo box model containing queue names */
	private DefaultComboBoxModel<String> queueModel = new DefaultComboBoxModel<>();

	/** Combo box model containing the loading queues text */
	private DefaultComboBoxModel<String> queueLoadingModel = new DefaultComboBoxModel<>(
			new String[] { LOADING_QUEUES_LABEL });

	/**
	 * Instantiates a new select queue dialog.
	 *
	 * @param processEntry
	 *            the process entry to run
	 */
	public SelectQueueDialog(RemoteProcessEntry processEntry) {
		// Application-modal, so the rest of the application is blocked while a queue is chosen.
		super(ApplicationFrame.getApplicationFrame(), "runnowremotedialog", Dialog.ModalityType.APPLICATION_MODAL);
		this.processEntry = processEntry;
		// Add Button OK to run execution on the Remote Repository
		okButton = makeOkButton("run_now_remote_dialog");
		// Disable the button initially
		okButton.setEnabled(false);
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// OK is only enabled once the model holds names, and adding the first name to an
				// empty DefaultComboBoxModel selects it, so a fetched name is selected here.
				String queueSelection = String.valueOf(queueModel.getSelectedItem());
				// Store the selection to preselect it for the next process execution
				QUEUE_SELECTION_MAP.put(processEntry.getRepository().getName(), queueSelection);
				// Execute the process on Remote Repository with the queue selection
				RunRemoteNowAction.executeProcessOnRA(processEntry.getLocation(), queueSelection);
			}
		});
		// Layout the dialog with the Ok button and Cancel button
		layoutDefault(createMainPanel(), okButton, makeCancelButton());
		// Start fetching queue names from the repository in the background
		new QueueFetcherSwingWorker(processEntry.getRepository(), queueModel).execute();
	}

	/**
	 * Updates the component states and displays fetched queue names if there are. Should be run on
	 * EDT when the state changes.
	 */
	private void updateComponents() {
		// Allow another refresh once fetching is finished
		refreshButton.setEnabled(true);
		// Empty after a fetch that returned no names or failed.
		if (queueModel.getSize() > 0) {
			// Try to find the previous selection of user
			String previousSelection = QUEUE_SELECTION_MAP.get(processEntry.getRepository().getName());
			// getIndexOf gives -1 for a name no longer offered by the server.
			int index = previousSelection != null ? queueModel.getIndexOf(previousSelection) : -1;
			// Select the previous selection if it exists in the new model
			if (index > 0) {
				// Index 0 needs no call, as the first added name is already selected by the model.
				queueModel.setSelectedItem(previousSelection);
			}
			// Set the model for combo box
			queueComboBox.setModel(queueModel);
			// Enable the OK button
			okButton.setEnabled(true);
			// Enable the combo box
			queueComboBox.setEnabled(true);
		} else {
			// Show the fixed queue label if there are no queue names
			queueLoadingModel.setSelectedItem(NO_QUEUES_LABEL);
		}
	}

	/**
	 * Creates the main panel with combo box, label and refresh button on it.
	 *
	 * @return the main panel to display on the dialog
	 */
	private JPanel createMainPanel() {
		// Main panel that will contain the components
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		// Initiate component
		queueComboBox = new JComboBox<>(queueLoadingModel);
		queueComboBox.setPreferredSize(COMBOBOX_DIMENSION);
		// Disable selection until queue names are retrieved
		queueComboBox.setEnabled(false);
		queueLabel = new ResourceLabel("runremotedialog.execution_queue");
		// Specify the association
		queueLabel.setLabelFor(queueComboBox);
		// One constraints object is reused; GridBagLayout copies it on add, so changing gridx
		// afterwards leaves earlier components in place.
		GridBagConstraints gbc = new GridBagConstraints();
		// Add some space between components
		gbc.insets = new Insets(5, 5, 20, 5);
		// Single row: label in column 0, combo box in column 1, refresh button in column 2.
		gbc.gridy = 0;
		gbc.gridx = 0;
		mainPanel.add(queueLabel, gbc);
		gbc.gridx++;
		mainPanel.add(queueComboBox, gbc);
		// Create refresh action
		Action refreshAction = new ResourceAction(true, "runremotedialog.refresh") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// With no repository the click does nothing and all components keep their state.
				RemoteRepository repo = processEntry.getRepository();
				if (repo != null) {
					// Disable components
					okButton.setEnabled(false);
					queueComboBox.setEnabled(false);
					refreshButton.setEnabled(false);
					// The repository refresh may block, so it runs off the EDT.
					new SwingWorker<Void, Void>() {

						@Override
						protected Void doInBackground() throws RepositoryException {
							// Run a repository refresh in the background
							repo.refresh();
							return null;
						}

						@Override
						protected void done() {
							try {
								get();
								// Restore the component state for the refresh activity
								queueModel.removeAllElements();
								// Shows the loading label until the new fetch completes and
								// updateComponents swaps the filled model back in.
								queueComboBox.setModel(queueLoadingModel);
								// Start a queue fetcher for the repository after refresh is completed
								new QueueFetcherSwingWorker(processEntry.getRepository(), queueModel).execute();
							} catch (InterruptedException | ExecutionException e) {
								// Enable the refresh button again
								refreshButton.setEnabled(true);
								// After a failed refresh OK and the combo box stay disabled; only
								// refresh is offered again.
								Throwable cause = e.getCause() != null ? e.getCause() : e;
								SwingTools.showSimpleErrorMessage(SelectQueueDialog.this, "runremotedialog.refresh", cause);
							}
						}

					}.execute();

				}
			}

		};
		// Add the refresh button to the dialog
		gbc.gridx++;
		// Assigned before the constructor starts the first fetch, which updateComponents relies
		// on.
		refreshButton = new JButton(refreshAction);
		mainPanel.add(refreshButton, gbc);
		return mainPanel;
	}
}
