/*
 * Runs the process stored in a selected repository entry in the background. The process XML is
 * loaded on a new thread and passed to RunProcessInBackgroundAction.executeProcessInBackground.
 * The action is enabled only when both the license allows parallel processes and the base
 * repository action's own enable logic leaves it enabled.
 */
package com.solrevex.extension.concurrency.gui.actions;

import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.professional.tools.ThreadParameterProvider;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.logging.Level;

public class RunProcessInBackgroundRepositoryAction extends AbstractRepositoryAction<ProcessEntry> {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by every instance. Any instance's verifyLicense overwrites it for
	 * all of them.
	 */
	private static boolean allowed = false;

	@Override
	public void enable() {
		super.enable();
		// The base class sets the state first. The result is then ANDed with the license flag, so
		// the base logic alone can never enable the action while the license is not allowed.
		setEnabled(isEnabled() && allowed);
	}

	public RunProcessInBackgroundRepositoryAction(RepositoryTree tree) {
		super(tree, ProcessEntry.class, false, "run_process_in_background");
		setCondition(EDIT_IN_PROGRESS, DONT_CARE);
		verifyLicense();
		ProductConstraintManager.INSTANCE.registerLicenseManagerListener(new LicenseManagerListener() {

			@Override
			public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
				if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED
						|| event.getType() == LicenseEvent.LicenseEventType.LICENSE_EXPIRED) {
					verifyLicense();
				}
			}
		});
	}

	private final void verifyLicense() {
		// This sets enabled straight from the license flag without the base check. The next
		// enable() call combines the two again.
		allowed = ThreadParameterProvider.getNumberOfAllowedParallelProcesses() > 0;
		String toolTip = allowed ? "gui.action.run_process_in_background.tip" : "gui.action.run_process_in_background.not_allowed.tip";
		setEnabled(allowed);
		putValue(SHORT_DESCRIPTION, I18N.getGUIMessage(toolTip));
	}

	@Override
	public void actionPerformed(final ProcessEntry processEntry) {
		// A null entry does nothing.
		if (processEntry != null) {
			// Loading runs on a new plain thread, and failures there are only logged. The submit
			// call then starts its own SwingWorker from this thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Process process = new Process(processEntry.retrieveXML());
						process.setProcessLocation(new RepositoryProcessLocation(processEntry.getLocation()));
						RunProcessInBackgroundAction.executeProcessInBackground(process);
					} catch (IOException | XMLException | RepositoryException e) {
						LogService.getRoot().log(Level.WARNING, "Failed to submit process for background execution.", e);
					}
				}
			}).start();
		}
	}

}
