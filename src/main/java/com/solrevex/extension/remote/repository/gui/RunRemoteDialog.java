/*
 * Lets the user pick an execution queue, and when scheduling also a cron expression, for a process
 * stored in a server project, then hands the process to that server in the background. showDialog
 * checks the process's location before building the dialog. The constructor fills the queue list
 * from the server off the event thread. OK gathers the queue, the cron text and the process's
 * macros into one submission, whose future getSubmitted returns. The dialog is modeless, so
 * showDialog returns before the user answers.
 */
package com.solrevex.extension.remote.repository.gui;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.solrevex.Process;
import com.solrevex.extension.remote.gui.actions.RunRemoteNowAction;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.remote.JobScheduleInformation;
import com.solrevex.tools.container.Pair;

/**
 * Schedules the opened process, stored in a project, on an execution queue of the project's server: once now, or by a
 * cron expression, with the process's macros.
 */
public class RunRemoteDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final Process process;
	private final RepositoryLocation location;
	private final JComboBox<String> queueBox = new JComboBox<>();
	private final JTextField cronField = new JTextField(20);
	/**
	 * Stays null until OK is pressed, when ok() sets it.
	 */
	private CompletableFuture<JobScheduleInformation> submitted;

	private RunRemoteDialog(Process process, RepositoryLocation location, boolean schedule) {
		super(ApplicationFrame.getApplicationFrame(), "runremotedialog", ModalityType.MODELESS, location.getName());
		this.process = process;
		this.location = location;
		JPanel content = new JPanel(new GridLayout(0, 2, 5, 5));
		content.add(new ResourceLabel("runremotedialog.execution_queue"));
		content.add(queueBox);
		if (schedule) {
			content.add(new ResourceLabel("runremotedialog.cron_expression"));
			content.add(cronField);
		}
		layoutDefault(content, NORMAL, makeOkButton("run_remote_dialog"), makeCancelButton());
		// Queue names are read from the server on a background thread so the dialog appears at
		// once; until they arrive the box is empty.
		new ProgressThread("schedule_process") {

			@Override
			public void run() {
				try {
					List<String> queues = VersionedRepositoryUtils.INSTANCE.getQueueNames((VersionedServerRepository) location.getRepository());
					// The items are added on the event thread, where Swing components may be
					// touched.
					SwingTools.invokeLater(() -> queues.forEach(queueBox::addItem));
				} catch (RepositoryException | IOException e) {
					SwingTools.showSimpleErrorMessage("runremotedialog.queues_failed", e);
				}
			}
		}.start();
	}

	/** Shows the dialog for the process (with the cron expression where schedule is set); an error where it is not stored in a project. */
	public static RunRemoteDialog showDialog(Process process, boolean schedule) {
		RepositoryLocation location = process == null ? null : process.getRepositoryLocation();
		try {
			// This check is what makes the repository cast in the constructor hold.
			if (location == null || !(location.getRepository() instanceof VersionedServerRepository)) {
				SwingTools.showVerySimpleErrorMessage("run_remote_now.process_not_stored");
				return null;
			}
		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("run_remote_now.failed", e);
			return null;
		}
		RunRemoteDialog dialog = new RunRemoteDialog(process, location, schedule);
		dialog.setVisible(true);
		return dialog;
	}

	/** The server's job once the process was handed to it (null before OK). */
	public CompletableFuture<JobScheduleInformation> getSubmitted() {
		return submitted;
	}

	@Override
	protected void ok() {
		// Null when the queue list has not arrived yet or came back empty.
		String queue = (String) queueBox.getSelectedItem();
		// Without schedule the cron field is never shown, so its text is empty and the null passed
		// below means a single run now.
		String cron = cronField.getText().trim();
		// A LinkedHashMap keeps the macros in their order; a name that appears twice keeps its
		// last value.
		Map<String, String> macros = new LinkedHashMap<>();
		for (Pair<String, String> macro : process.getContext().getMacros()) {
			macros.put(macro.getFirst(), macro.getSecond());
		}
		submitted = RunRemoteNowAction.submitInBackground(location, queue, cron.isEmpty() ? null : cron, macros);
		super.ok();
	}
}
