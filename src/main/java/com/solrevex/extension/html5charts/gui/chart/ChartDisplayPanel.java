/*
 * Shows the chart in a GUI obtained from the registered chart GUI provider. The chart is
 * regenerated on a background ProgressThread on INIT_DONE, SETTING_CHANGED, PLOT_CHANGED or
 * CONFIGURATION_CHANGED. Each update aborts the previous progress monitor, creates a new one, and
 * builds the chart description from a deep copy of the configuration carrying per-plot animation
 * flags. A daemon timer polls the monitor every 100 ms, copies its progress into the thread's
 * progress listener, and stops once creation completes, aborts or the thread is cancelled.
 * lastProgressMonitor gives disposeChartPanel and the next update access to the newest run so they
 * can abort it.
 */
package com.solrevex.extension.html5charts.gui.chart;

import com.solrevex.extension.html5charts.charts.HTML5ChartProvider;
import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.exceptions.ChartCreationAbortedException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartCreationProgress;
import com.solrevex.extension.html5charts.charts.util.ProgressMonitor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.extension.html5charts.gui.chart.event.ChartEvent;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.JPanel;

/**
 * Panel for the persistent chart.
 */
public class ChartDisplayPanel extends JPanel {

	private ChartConfigurationProvider provider;
	private ChartConfigurationEventDistributor eventDistributor;
	/**
	 * Points at the per-run reference shared by the newest run's thread and watchdog. Each update
	 * replaces it, and disposal sets it to null.
	 */
	private volatile AtomicReference<ProgressMonitor> lastProgressMonitor;
	private ChartGUI gui;

	/**
	 * Creates a new chart display panel
	 *
	 * @param provider
	 * 		a {@link ChartConfigurationProvider} used by this class to get data and configuration
	 * @param eventDistributor
	 * 		a {@link ChartConfigurationEventDistributor} to register event listeners
	 */
	public ChartDisplayPanel(final ChartConfigurationProvider provider,
							 final ChartConfigurationEventDistributor eventDistributor) {
		super();

		// Both collaborators are required; passing null for either throws IllegalArgumentException
		// before any listener is registered.
		if (provider == null) {
			throw new IllegalArgumentException("provider must not be null!");
		}

		if (eventDistributor == null) {
			throw new IllegalArgumentException("eventDistributor must not be null!");
		}

		this.provider = provider;
		this.eventDistributor = eventDistributor;
		this.eventDistributor.registerEventListener(e -> {
			switch (e.getEventType()) {
				case INIT_DONE:
				case SETTING_CHANGED:
				case PLOT_CHANGED:
				case CONFIGURATION_CHANGED:
					updateChart(e);
					break;
				default:
					// we are currently not interested in other events
			}
		});

		initGUI();
	}

	public ChartGUI getChartGUI() {
		return gui;
	}


	/**
	 * Disposes the GUI and aborts any chart creation still in progress. The field is only reset
	 * when a monitor is still present; otherwise the old reference stays in place.
	 */
	public void disposeChartPanel() {
		if (this.gui != null) {
			this.gui.disposeGUI();
		}

		AtomicReference<ProgressMonitor> lastReference = lastProgressMonitor;
		if (lastReference != null) {
			ProgressMonitor lPM = lastReference.get();
			if (lPM != null) {
				lPM.abort();
				lastProgressMonitor = null;
				lastReference.set(null);
			}
		}
	}

	private void initGUI() {
		// The GUI is created once per panel, and every later update and error goes to this same
		// instance.
		this.gui = ChartGUIRegistry.INSTANCE.getChartGUIProvider().createGuiInstance();
		setLayout(new BorderLayout());
		add(this.gui.getComponent(), BorderLayout.CENTER);
	}

	private void updateChart(final ChartEvent e) {
		final ChartConfiguration config = provider.getConfiguration();
		final ChartData data = provider.getData();

		if (config == null || data == null) {
			return;
		}

		final HTML5ChartProvider chartProvider = HTML5ChartRegistry.INSTANCE.getChartProvider();
		// Aborting the previous run before starting a new one means a quick series of events does
		// not leave older creations running alongside the newest.
		AtomicReference<ProgressMonitor> lastReference = lastProgressMonitor;
		if (lastReference != null) {
			ProgressMonitor lPM = lastReference.get();
			if (lPM != null) {
				lPM.abort();
			}

		}

		final ProgressMonitor progressMonitor = chartProvider.createProgressMonitorForChartCreation(config, data);
		// Each run gets its own reference. Its thread and watchdog can then clear only their own
		// monitor, never one that belongs to a newer run.
		AtomicReference<ProgressMonitor> currentPM = new AtomicReference<>(progressMonitor);
		lastProgressMonitor = currentPM;

		// The ID comes from the identity hash of the data object, so all runs for the same data
		// instance share it.
		final String id = "persistent_charts.creation_" + System.identityHashCode(data);

		final ProgressThread pt = new ProgressThread("persistent_charts.creation") {
			@Override
			public void run() {
				try {
					// Deep copy the configuration, so the flags set below do not change the live config
					ChartConfiguration copiedConfig = ChartConfigUtilities.INSTANCE.createDeepCopy(config);

					// && binds tighter than ||, so a full refresh happens on INIT_DONE or when
					// there is exactly one plot whose type contains "3d". A 3d plot alongside
					// other plots does not force one.
					boolean fullRefresh = false;
					ChartEvent.EventType eventType = e.getEventType();
					if (eventType == ChartEvent.EventType.INIT_DONE ||
							copiedConfig.getPlotConfigurations().size() == 1 &&
									copiedConfig.getPlotConfigurations().get(0).getPlotType().contains("3d")) {
						fullRefresh = true;
					}

					// Example: with three plots and affected indices [1], the flags become false,
					// true, false. With null or empty indices, every plot is flagged true.
					if (e.getAffectedPlotIndices() != null && e.getAffectedPlotIndices().length > 0) {
						List<Integer> plotIndicesThatTriggeredUpdate = Arrays.stream(e.getAffectedPlotIndices()).boxed().collect(Collectors.toList());
						// only animate the plots affected by the event
						for (int i = 0; i < copiedConfig.getPlotConfigurations().size(); i++) {
							copiedConfig.getPlotConfigurations().get(i)
									.getTypeSpecificConfiguration()
									.setValue("hidden-flag-animation",
											plotIndicesThatTriggeredUpdate.contains(i));
						}
					} else {
						for (ChartPlotConfiguration plotConfig : copiedConfig.getPlotConfigurations()) {
							plotConfig.getTypeSpecificConfiguration()
									.setValue("hidden-flag-animation", true);

						}
					}

					// The description is built from the copy, but the success log below reads plot
					// types from the live configuration.
					gui.setChartDescription(
							chartProvider.createChartDescriptionContainer(copiedConfig, data, currentPM.get()),
							fullRefresh);
					ActionStatisticsCollector.getInstance().logHTML5VisualizationSuccess(
							config.getPlotConfigurations().stream().map(ChartPlotConfiguration::getPlotType)
									.collect(Collectors.toList()));
				} catch (ChartCreationAbortedException e1) {
					// chart creation was aborted
					currentPM.set(null);
				} catch (ChartGenerationException e1) {
					// The error text is localized from "chart.error." plus the exception key.
					// Failures with a cause are logged as a warning and as an exception; failures
					// without a cause are logged as a failure.
					ActionStatisticsCollector.getInstance().log("html5_visualization",
							"chart_creation", "failed");
					currentPM.set(null);
					gui.setError(I18N.getErrorMessage("chart.error." + e1.getKey(), e1.getArguments()));
					if (e1.getCause() != null) {
						LogService.getRoot().log(Level.WARNING, "Failed to create chart.", e1.getCause());
						ActionStatisticsCollector.getInstance().logHTML5VisualizationException(
								config.getPlotConfigurations().stream().map(ChartPlotConfiguration::getPlotType)
										.collect(Collectors.toList()),
								e1.getCause());
					} else {
						ActionStatisticsCollector.getInstance().logHTML5VisualizationFailure(
								config.getPlotConfigurations().stream().map(ChartPlotConfiguration::getPlotType)
										.collect(Collectors.toList()),
								e1);
					}
				} catch (Exception e1) {
					ActionStatisticsCollector.getInstance().logHTML5VisualizationException(
							config.getPlotConfigurations().stream().map(ChartPlotConfiguration::getPlotType)
									.collect(Collectors.toList()),
							e1);
					// Any other exception shows its message, or its toString() when the message is
					// null.
					currentPM.set(null);
					String message = e1.getMessage();
					gui.setError(message != null ? message : e1.toString());
					LogService.getRoot().log(Level.WARNING, "Failed to create chart.", e1);
				}
			}

			@Override
			public String getID() {
				return id;
			}
		};

		// A total of 100 is the scale against which the watchdog's setCompleted values are
		// measured.
		pt.getProgressListener().setTotal(100);
		pt.addDependency(id);

		// The timer is a daemon, so it cannot keep the JVM alive. It first fires after 100 ms and
		// then every 100 ms.
		final Timer watchDog = new Timer(true);
		watchDog.schedule(new TimerTask() {
			@Override
			public void run() {
				// Each tick ends in one of three ways: on cancellation it aborts and stops; on
				// COMPLETED or ABORTED status it marks the listener complete and stops; otherwise
				// it reports progress.
				ProgressMonitor lPM = currentPM.get();

				if (pt.isCancelled()) {
					if (lPM != null) {
						lPM.abort();
					}
					watchDog.cancel();
					watchDog.purge();
					currentPM.set(null);
				} else {
					if (lPM != null) {
						if (lPM.getStatus() == ChartCreationProgress.Status.COMPLETED ||
								lPM.getStatus() == ChartCreationProgress.Status.ABORTED) {
							pt.getProgressListener().complete();
							watchDog.cancel();
							watchDog.purge();
							currentPM.set(null);
						} else {
							pt.getProgressListener().setCompleted(lPM.getProgress());
						}
					} else {
						// A null monitor means this run's catch block or an earlier tick already
						// cleared it. Cancelling the thread here makes the next tick take the
						// cancellation branch and stop the timer.
						pt.cancel();
					}

				}
			}
		}, 100l, 100l);

		// The thread starts only after the watchdog is scheduled, so polling is already set up
		// when creation begins.
		pt.start();  // start chart creation thread
	}
}
