/*
 * Lets the user pick an execution queue from a remote repository's scheduler and run the given
 * remote process on it. The constructor builds the panel around a placeholder model that shows a
 * loading label, then starts a background worker that fills a second model with queue names. When
 * the worker finishes, updateComponents swaps that model in and enables OK, or shows a no-queues
 * label instead. Refresh reloads the repository in the background and then repeats the fetch. The
 * last queue chosen for each repository name is kept in a static map and preselected the next
 * time.
 */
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

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * Dialog that presents the user with the available execution queues on the remote application server and allows them
 * to execute the process of the {@code RemoteProcessEntry} provided in the constructor.
 *
 */
public class SelectQueueDialog extends ButtonDialog {

	/**
	 * Fetches queue names off the event thread; publish hands the whole list over in one call, so
	 * process appends it to the model on the event thread before done runs.
	 */
	private class QueueFetcherSwingWorker extends SwingWorker<List<String>, String> {

		private DefaultComboBoxModel<String> model;
		private RemoteRepository repository;

		public QueueFetcherSwingWorker(final RemoteRepository repository, final DefaultComboBoxModel<String> model) {
			this.repository = repository;
			this.model = model;
		}

		@Override
		protected List<String> doInBackground() throws Exception {
			// Remote call, which is why it runs in doInBackground rather than on the event thread.
			final List<String> queueNames = repository.getScheduler().getQueueNames();
			publish(queueNames.toArray(new String[queueNames.size()]));
			return queueNames;
		}

		@Override
		protected void process(final List<String> chunks) {
			for (String chunk : chunks) {
				this.model.addElement(chunk);
			}
		}

		@Override
		protected void done() {
			// done() also runs when fetching threw, leaving the model empty and the dialog in its
			// no-queues state; the failure is then reported.
			updateComponents();
			// The result itself is not needed; get() is called only to rethrow a failure from
			// doInBackground, which arrives wrapped in an ExecutionException.
			try {
				get();
			} catch (InterruptedException | ExecutionException e) {
				// Shows the underlying error rather than the wrapper, falling back to the
				// exception itself when it has no cause.
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				SwingTools.showSimpleErrorMessage("runremotedialog.queues_failed", cause);
			}
		}
	}

	private static final long serialVersionUID = 1L;

	private static final Dimension COMBOBOX_DIMENSION = new Dimension(250, 25);

	private static final String LOADING_QUEUES_LABEL = I18N.getGUILabel("run_now_remote_dialog.loading_queues");
	private static final String NO_QUEUES_LABEL = I18N.getGUILabel("run_now_remote_dialog.no_queues");

	/**
	 * Keyed by repository name and static, so the choice outlives this dialog instance; it is read
	 * and written only from event-thread code (the OK listener and done).
	 */
	private static final Map<String, String> QUEUE_SELECTION_MAP = new HashMap<>();

	private RemoteProcessEntry processEntry;

	private JButton okButton;
	private JButton refreshButton;
	private ResourceLabel queueLabel;
	private JComboBox<String> queueComboBox;

	private DefaultComboBoxModel<String> queueModel = new DefaultComboBoxModel<>();
	/**
	 * Placeholder shown while loading; when no queues arrive its selection is set to
	 * NO_QUEUES_LABEL, which DefaultComboBoxModel accepts even though that label is not an
	 * element.
	 */
	private DefaultComboBoxModel<String> queueLoadingModel = new DefaultComboBoxModel<>(new String[] {LOADING_QUEUES_LABEL});

	public SelectQueueDialog(final RemoteProcessEntry processEntry) {
		super(ApplicationFrame.getApplicationFrame(), "runnowremotedialog", Dialog.ModalityType.APPLICATION_MODAL);
		this.processEntry = processEntry;
		this.okButton = makeOkButton("run_now_remote_dialog");
		// don't allow to ok until we have queue names
		this.okButton.setEnabled(false);
		this.okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// String.valueOf yields "null" instead of throwing if nothing is selected.
				String queueSelection = String.valueOf(queueModel.getSelectedItem());
				// Stored before execution so the next dialog for the same repository preselects
				// this queue.
				QUEUE_SELECTION_MAP.put(SelectQueueDialog.this.processEntry.getRepository().getName(), queueSelection);
				RunRemoteNowAction.executeProcessOnRA(SelectQueueDialog.this.processEntry.getLocation(), queueSelection);
			}
		});
		layoutDefault(createMainPanel(), new AbstractButton[] {okButton, makeCancelButton()});
		// start background loading of queue names
		new QueueFetcherSwingWorker(processEntry.getRepository(), queueModel).execute();
	}

	private void updateComponents() {
		refreshButton.setEnabled(true);
		if (queueModel.getSize() > 0) {
			String previousSelection = QUEUE_SELECTION_MAP.get(processEntry.getRepository().getName());
			int index = previousSelection != null ? queueModel.getIndexOf(previousSelection) : -1;
			// Index 0 needs no action because addElement already selected the first element of the
			// empty model; a remembered "b" in ["a","b"] gives index 1 and is selected, while a
			// name no longer offered gives -1 and the default stays.
			if (index > 0) {
				queueModel.setSelectedItem(previousSelection);
			}
			queueComboBox.setModel(queueModel);
			okButton.setEnabled(true);
			queueComboBox.setEnabled(true);
		} else {
			// The combo box stays disabled here, so OK cannot be pressed with the label as a queue
			// name.
			queueLoadingModel.setSelectedItem(NO_QUEUES_LABEL);
		}
	}

	/**
	 * Creates the main panel shown in this dialog.
	 *
	 * @return the panel
	 */
	private JPanel createMainPanel() {
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridBagLayout());
		queueComboBox = new JComboBox<>(queueLoadingModel);
		// A fixed preferred size keeps the box the same size whichever model it shows.
		queueComboBox.setPreferredSize(COMBOBOX_DIMENSION);
		//initially disabled until queue model has finished loading
		queueComboBox.setEnabled(false);
		queueLabel = new ResourceLabel("runremotedialog.execution_queue");
		queueLabel.setLabelFor(queueComboBox);
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 20, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		mainPanel.add(queueLabel, gbc);
		gbc.gridx++;
		mainPanel.add(queueComboBox, gbc);

		Action refreshAction = new ResourceAction(true, "runremotedialog.refresh") {

			/**
			 * Force repository to reload entries.
			 */
			@Override
			public void actionPerformed(final ActionEvent e) {
				final RemoteRepository repo = processEntry.getRepository();
				if (repo != null) {
					// All three controls are disabled so neither OK nor a second refresh can start
					// while the repository reloads.
					okButton.setEnabled(false);
					queueComboBox.setEnabled(false);
					refreshButton.setEnabled(false);
					SwingWorker<Void, Void> refreshSwingWorker = new SwingWorker<Void, Void>() {

						@Override
						protected Void doInBackground() throws RepositoryException {
							repo.refresh();
							return null;
						}

						@Override
						protected void done() {
							try {
								get();
								// Cleared first so old names are not kept alongside the new fetch;
								// the placeholder is shown until updateComponents sets queueModel
								// again.
								queueModel.removeAllElements();
								queueComboBox.setModel(queueLoadingModel);
								// start background loading of queue names
								new QueueFetcherSwingWorker(processEntry.getRepository(), queueModel).execute();
							} catch (InterruptedException | ExecutionException e) {
								// Only refresh is re-enabled on failure, allowing another attempt
								// while OK and the combo box stay off.
								refreshButton.setEnabled(true);
								Throwable cause = e.getCause() != null ? e.getCause() : e;
								SwingTools.showSimpleErrorMessage("runremotedialog.refresh", cause);
							}
						}
					};
					refreshSwingWorker.execute();
				}
			}
			private static final long serialVersionUID = 1L;

		};

		gbc.gridx ++;
		this.refreshButton = new JButton(refreshAction);
		mainPanel.add(refreshButton, gbc);

		return mainPanel;
	}

}
