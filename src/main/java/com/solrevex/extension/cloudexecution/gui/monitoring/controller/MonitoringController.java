package com.solrevex.extension.cloudexecution.gui.monitoring.controller;

import com.solrevex.extension.cloudexecution.gui.CloudProcessMonitorView;
import com.solrevex.extension.cloudexecution.gui.monitoring.model.MonitoringModel;
import com.solrevex.extension.cloudexecution.job.monitoring.JobMonitorService;
import com.solrevex.extension.cloudexecution.job.monitoring.exception.JobMonitoringException;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.gui.MainFrame;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;

/**
 * Keeps the monitor's model up to date: reads the executions now and then every half minute while monitoring.
 */
public enum MonitoringController {

	INSTANCE;

	private static final long PERIOD = 30_000;

	private MainFrame mainFrame;
	private MonitoringModel model = new MonitoringModel();
	private Timer timer;
	private long generation;

	/**
	 * The window and the model of the monitor view.
	 */
	public synchronized void init(MainFrame mainFrame, MonitoringModel model) {
		this.mainFrame = mainFrame;
		this.model = model;
	}

	public synchronized MonitoringModel getModel() {
		return model;
	}

	/**
	 * Reads the executions into the model (or the error that kept them away).
	 */
	public void refresh() {
		long started;
		synchronized (this) {
			started = generation;
		}
		try {
			storeIfCurrent(started, Arrays.asList(JobMonitorService.INSTANCE.retrieveAllExecuteEntries(0, 0).getExecuteEntries()), MonitoringModel::setEntries);
		} catch (JobMonitoringException | CloudClientException e) {
			storeIfCurrent(started, e.getMessage(), MonitoringModel::setError);
		}
	}

	private synchronized <T> void storeIfCurrent(long started, T value, BiConsumer<MonitoringModel, T> store) {
		if (started == generation) {
			store.accept(model, value);
		}
	}

	/**
	 * Reads the executions now and every half minute after.
	 */
	public synchronized void startMonitoring() {
		refresh();
		if (timer == null) {
			timer = new Timer("cloud-monitoring", true);
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					refresh();
				}
			}, PERIOD, PERIOD);
		}
	}

	public synchronized void showMonitoringView() {
		if (mainFrame != null) {
			mainFrame.showDockable(CloudProcessMonitorView.DOCK_KEY);
		}
	}

	/**
	 * Stops monitoring and empties the model.
	 */
	public synchronized void logout() {
		generation++;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		model.clear();
	}
}
