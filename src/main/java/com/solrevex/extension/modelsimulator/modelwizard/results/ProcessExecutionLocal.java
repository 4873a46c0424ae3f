/*
 * Runs the added processes one at a time by registering as each one's listener and starting the
 * next from its ended or error callback. The next index and the current process are shared by
 * start, stop and runNext, which synchronize on this instance; running is volatile so isRunning
 * can be read from any thread.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.operator.IOContainer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Runs the analytics processes of an Auto Model run on this machine, one after the other. Each
 * result goes to the process's result handler and to the results storer; each finished or failed
 * process moves the panel's progress one step on.
 */
class ProcessExecutionLocal implements ProcessExecution, AnalyticsProcessListener {

	private final WizardResultsPanel wizardResultsPanel;
	private final List<AnalyticsProcess> processes = new ArrayList<>();
	private final ResultsStorer resultsStorer = new ResultsStorer();
	private int next;
	private AnalyticsProcess current;
	private volatile boolean running;

	ProcessExecutionLocal(WizardResultsPanel wizardResultsPanel) {
		this.wizardResultsPanel = wizardResultsPanel;
	}

	ResultsStorer getResultsStorer() {
		return resultsStorer;
	}

	@Override
	public void addProcess(AnalyticsProcess process) {
		processes.add(process);
	}

	@Override
	public int getNumberOfProcesses() {
		return processes.size();
	}

	@Override
	public synchronized void start() {
		running = true;
		// Resetting next means a second start runs every added process again from the first.
		next = 0;
		runNext();
	}

	@Override
	public synchronized void stop() {
		running = false;
		// Removing the listener first keeps a late callback of the stopped process from storing
		// results or starting another one.
		if (current != null) {
			current.removeAnalyticsProcessListener(this);
			if (current.getProcess() != null) {
				current.stopProcess();
			}
			current = null;
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	private synchronized void runNext() {
		// Also reached after the last process, so isRunning turns false once all have run.
		if (!running || next >= processes.size()) {
			running = false;
			current = null;
			return;
		}
		current = processes.get(next++);
		current.addAnalyticsProcessListener(this);
		current.run(wizardResultsPanel);
	}

	@Override
	public void processStarted(AnalyticsProcess process) {
		// the progress moves on when the process ends
	}

	@Override
	public void processEnded(AnalyticsProcess process, IOContainer results) {
		// Results are stored at once on the calling thread, while the handler and the progress
		// step run later on the Swing event thread; runNext does not wait for them, so the next
		// process may start first.
		process.removeAnalyticsProcessListener(this);
		resultsStorer.addResults(process, results);
		wizardResultsPanel.keepResults(process, results);
		SwingUtilities.invokeLater(() -> {
			AnalyticsProcessResultHandler handler = process.getResultHandler();
			if (handler != null) {
				handler.handleProcessResults(process, results, wizardResultsPanel);
			}
			wizardResultsPanel.nextStepInProgress();
		});
		runNext();
	}

	@Override
	public void processError(AnalyticsProcess process, Throwable e) {
		process.removeAnalyticsProcessListener(this);
		SwingUtilities.invokeLater(() -> {
			wizardResultsPanel.handleProcessError(process, e);
			wizardResultsPanel.nextStepInProgress();
		});
		runNext();
	}
}
