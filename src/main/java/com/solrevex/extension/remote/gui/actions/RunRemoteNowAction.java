package com.solrevex.extension.remote.gui.actions;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import com.solrevex.Process;
import com.solrevex.extension.remote.repository.gui.SelectQueueDialog;
import com.solrevex.extension.remote.repository.remote.client.RMServerClientProvider;
import com.solrevex.extension.remote.repository.versioned.VersionedRepositoryUtils;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.remote.BaseServerClient;
import com.solrevex.repository.internal.remote.JobScheduleInformation;
import com.solrevex.tools.LogService;

/**
 * Runs the opened process, stored in a project, once on an execution queue of the project's server (the queue is asked
 * for). The server runs the process as pushed to the project.
 */
public class RunRemoteNowAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public RunRemoteNowAction() {
		super(true, "run_process_rmserver_now");
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		Process process = SolreVexGUI.getMainFrame().getProcess();
		RepositoryLocation location = process == null ? null : process.getRepositoryLocation();
		if (location == null) {
			SwingTools.showVerySimpleErrorMessage("run_remote_now.process_not_stored");
			return;
		}
		executeProcessOnRA(location);
	}

	/** Asks for the queue of the stored process, then runs it there. */
	public static void executeProcessOnRA(RepositoryLocation location) {
		try {
			Entry entry = location.locateEntry();
			if (!(entry instanceof ProcessEntry)) {
				SwingTools.showVerySimpleErrorMessage("run_remote_now.process_not_stored");
				return;
			}
			SwingTools.invokeLater(() -> new SelectQueueDialog((ProcessEntry) entry).setVisible(true));
		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("run_remote_now.failed", e);
		}
	}

	/** Runs the stored process once on the queue, in the background; the future gives the server's job. */
	public static CompletableFuture<JobScheduleInformation> executeProcessOnRA(RepositoryLocation location, String queue) {
		return submitInBackground(location, queue, null, null);
	}

	/** {@link #submitToServer} in the background, telling the user the outcome; the future gives the server's job. */
	public static CompletableFuture<JobScheduleInformation> submitInBackground(RepositoryLocation location, String queue,
			String cronExpression, Map<String, String> macros) {
		CompletableFuture<JobScheduleInformation> future = new CompletableFuture<>();
		new ProgressThread("run_remote_now", false, location.getName()) {

			@Override
			public void run() {
				try {
					JobScheduleInformation job = submitToServer(location, queue, cronExpression, macros);
					future.complete(job);
					SwingTools.showMessageDialog("run_remote_now.submitted", location.getName(), queue, job.getId());
				} catch (RepositoryException | IOException | RuntimeException e) {
					LogService.getRoot().log(Level.WARNING, "Running " + location + " on the server failed.", e);
					SwingTools.showSimpleErrorMessage("run_remote_now.failed", e);
					future.completeExceptionally(e);
				}
			}
		}.start();
		return future;
	}

	/**
	 * Hands the stored process to its project's server: run once on the queue where the cron expression is null, else
	 * scheduled by it; the macros override the process's.
	 */
	public static JobScheduleInformation submitToServer(RepositoryLocation location, String queue, String cronExpression,
			Map<String, String> macros) throws RepositoryException, IOException {
		Repository repository = location.getRepository();
		if (!(repository instanceof VersionedServerRepository)) {
			throw new RepositoryException("The process " + location + " is not stored in a project.");
		}
		VersionedServerRepository project = (VersionedServerRepository) repository;
		BaseServerClient client = RMServerClientProvider.INSTANCE.getClient(project.getRMServerConfiguration());
		String serverLocation = "git://" + VersionedRepositoryUtils.INSTANCE.getGitRepoName(project.getGitUrl().toString(), false)
				+ location.getPath() + ".rmp";
		return client.scheduleJob(serverLocation, queue, cronExpression, macros, null, null, null, null, null);
	}
}
