/*
 * Shows a modal dialog where the user picks an execution queue for a process entry and then starts
 * a remote run of that entry on the chosen queue. The constructor finds the entry's repository,
 * builds the panel and starts a background worker that fills queueModel with queue names. While
 * the worker runs, the combo box shows queueLoadingModel with a placeholder. When the worker
 * finishes, updateComponents swaps in the loaded model and enables OK, or shows a no-queues label
 * instead. The last queue chosen for each repository name is kept in a static map and preselected
 * the next time.
 */
package com.solrevex.extension.remote.repository.gui;

import com.solrevex.extension.remote.gui.actions.RunRemoteNowAction;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class SelectQueueDialog extends ButtonDialog {

	/**
	 * Fetches the queue names of the given repository in the background and adds them to the given model
	 */
	private class QueueFetcherSwingWorker extends MultiSwingWorker<List<String>, String> {

		private DefaultComboBoxModel<String> model;
		private Repository repository;


		public QueueFetcherSwingWorker(Repository repository, DefaultComboBoxModel<String> model) {
			this.repository = repository;
			this.model = model;
		}

		@Override
		protected List<String> doInBackground() throws Exception {
			List<String> queueNames;
			if (repository instanceof VersionedServerRepository) {
				VersionedServerRepository serverRepository = (VersionedServerRepository)repository;
				queueNames = VersionedRepositoryUtils.INSTANCE.getQueueNames(serverRepository);
			} else {
				queueNames = Collections.emptyList();
			}
			// All names are published in a single batch, so process adds them to the model on the
			// event thread rather than from this background thread.
			publish(queueNames.toArray(new String[0]));
			return queueNames;
		}

		@Override
		protected void process(List<String> chunks) {
			for (String queueName : chunks) {
				model.addElement(queueName);
			}
		}

		@Override
		protected void done() {
			// Runs before get() so the refresh button is enabled again and the combo box updated
			// even when the fetch failed.
			SelectQueueDialog.this.updateComponents();
			try {
				get();
			} catch (InterruptedException | ExecutionException e) {
				// An ExecutionException wraps the real failure from doInBackground, so its cause
				// is shown. An exception without a cause is shown as is.
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				SwingTools.showSimpleErrorMessage(SelectQueueDialog.this, "runremotedialog.queues_failed", cause);
			}
		}
	}

	private static final long serialVersionUID = 1L;
	/**
	 * Fixed preferred size, so the box does not change width when it switches from the placeholder
	 * model to the loaded names.
	 */
	private static final Dimension COMBOBOX_DIMENSION = new Dimension(250, 25);

	/**
	 * in this map the selected execution queue is stored for each repository (in memory)
	 */
	private static final Map<String, String> QUEUE_SELECTION_MAP = new HashMap<>();

	private ProcessEntry processEntry;
	private Repository repository;

	private JButton okButton;
	private JButton refreshButton;
	private ResourceLabel queueLabel;
	private JComboBox<String> queueComboBox;
	private DefaultComboBoxModel<String> queueModel = new DefaultComboBoxModel<>();

	/**
	 * Refers to a static constant declared below it. This works because static fields are set
	 * before any instance field initializer runs.
	 */
	private DefaultComboBoxModel<String> queueLoadingModel = new DefaultComboBoxModel<>(new String[]{ LOADING_QUEUES_LABEL });
	private static final String LOADING_QUEUES_LABEL = I18N.getGUILabel("run_now_remote_dialog.loading_queues");
	private static final String NO_QUEUES_LABEL = I18N.getGUILabel("run_now_remote_dialog.no_queues");


	public SelectQueueDialog(ProcessEntry processEntry) {
		super(ApplicationFrame.getApplicationFrame(), "runnowremotedialog", Dialog.ModalityType.APPLICATION_MODAL);
		this.processEntry = processEntry;
		okButton = makeOkButton("run_now_remote_dialog");
		// Stays disabled until updateComponents finds at least one queue and a non-null
		// repository.
		okButton.setEnabled(false);
		RepositoryLocation location = this.processEntry.getLocation();
		// If the repository cannot be resolved, repository stays null, OK is never enabled, and
		// refresh does nothing.
		try {
			repository = location.getRepository();
		} catch (RepositoryException e) {
			// do nothing, since repository will be null
		}
		okButton.addActionListener(event -> {
			String queueSelection = String.valueOf(queueModel.getSelectedItem());
			if (repository != null) {
				// Records the choice under the repository name before the run starts, so the next
				// dialog for the same repository preselects it.
				QUEUE_SELECTION_MAP.put(repository.getName(), queueSelection);
				RunRemoteNowAction.executeProcessOnRA(location, queueSelection);
			}
		});
		layoutDefault(createMainPanel(), new AbstractButton[]{okButton, makeCancelButton()});
		// Started only after layoutDefault has built the combo box and refresh button, which
		// done() later uses through updateComponents.
		new QueueFetcherSwingWorker(repository, queueModel).start();
	}


	private void updateComponents() {
		refreshButton.setEnabled(true);
		if(queueModel.getSize() > 0 && repository != null) {
			String previousSelection = QUEUE_SELECTION_MAP.get(repository.getName());
			int index = previousSelection != null ? queueModel.getIndexOf(previousSelection) : -1;
			// Index 0 needs no change: DefaultComboBoxModel selects the first added element when
			// nothing was selected. A name no longer present gives -1 and is ignored.
			if(index > 0) {
				queueModel.setSelectedItem(previousSelection);
			}
			queueComboBox.setModel(queueModel);
			okButton.setEnabled(true);
			queueComboBox.setEnabled(true);
		} else {
			// The loading model stays attached and the combo box stays disabled, so the
			// placeholder text is replaced by the no-queues label.
			queueLoadingModel.setSelectedItem(NO_QUEUES_LABEL);
		}
	}

	private JPanel createMainPanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());

		queueComboBox = new JComboBox<>(queueLoadingModel);
		queueComboBox.setPreferredSize(COMBOBOX_DIMENSION);
		queueComboBox.setEnabled(false);
		queueLabel = new ResourceLabel("runremotedialog.execution_queue");
		queueLabel.setLabelFor(queueComboBox);


		GridBagConstraints gbc = new GridBagConstraints();

		gbc.insets = new Insets(5, 5, 20, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		mainPanel.add(queueLabel, gbc);
		gbc.gridx++;
		mainPanel.add(queueComboBox, gbc);

		Action refreshAction = new ResourceAction(true, "runremotedialog.refresh") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent event) {
				if (repository != null) {
					// All three controls are disabled so that a second fetch cannot overlap this
					// one. The worker's done() enables them again through updateComponents.
					okButton.setEnabled(false);
					queueComboBox.setEnabled(false);
					refreshButton.setEnabled(false);

					// The loaded model is emptied and the placeholder shown, on the event thread,
					// before the new fetch refills the model.
					queueModel.removeAllElements();
					queueComboBox.setModel(queueLoadingModel);
					new QueueFetcherSwingWorker(repository, queueModel).start();

				}
			}
		};
		gbc.gridx++;
		refreshButton = new JButton(refreshAction);
		mainPanel.add(refreshButton, gbc);

		return mainPanel;
	}
}
