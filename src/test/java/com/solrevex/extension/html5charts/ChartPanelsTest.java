/*
 * Exercises ChartControlPanel and ChartDisplayPanel on the example set and chart data from
 * ChartsTest, checking what was drawn by reading the HTML of the display's browser page. Each test
 * uses a distributor lambda over its own EventListenerList. One test shows both panels in a frame
 * on the Swing thread, clicks the legend check box and then sets a missing column, waiting each
 * time for the page to change. Another races a thread that writes the panel's lastProgressMonitor
 * field against a thousand setting-change events. The third holds a chart run of the same data
 * open while plot changes of this and another distributor arrive.
 */
package com.solrevex.extension.html5charts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import org.jdesktop.swingx.JXTaskPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.adapter.ChartDataAdapterFactory;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5Scatter3DPlotProvider;
import com.solrevex.extension.html5charts.charts.plot.util.PlotConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ProgressMonitor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.extension.html5charts.gui.chart.ChartControlPanel;
import com.solrevex.extension.html5charts.gui.chart.ChartDisplayPanel;
import com.solrevex.extension.html5charts.gui.chart.ChartGUIRegistry;
import com.solrevex.extension.html5charts.gui.chart.event.ChartEvent;
import com.solrevex.extension.html5charts.gui.chart.implementations.html5.HTML5HighChartsChartGUI;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.teamdev.jxbrowser.browser.Browser;

/** The chart control and display panels under Xvfb, as the Turbo Prep and Auto Model views use them. */
class ChartPanelsTest {

	static ExampleSet exampleSet;
	static ChartData data;

	@BeforeAll
	static void start() throws Exception {
		// ChartsTest.start returns early once its data is set, so running both classes loads and
		// registers only once.
		ChartsTest.start();
		exampleSet = ChartsTest.exampleSet;
		data = ChartsTest.data;
		// what the refused initGui would have registered
		ChartGUIRegistry.INSTANCE.registerChartGUIProvider(HTML5HighChartsChartGUI::new);
	}

	private static String page(ChartDisplayPanel display) {
		// The cast relies on the GUI provider registered in start. With no main frame the page is
		// the empty string, so a waitFor condition stays false instead of throwing.
		Browser browser = ((HTML5HighChartsChartGUI) display.getChartGUI()).getBrowser();
		return browser.mainFrame().map(frame -> frame.html()).orElse("");
	}

	/**
	 * Counts only direct children that are JXTaskPane; task panes nested deeper are not seen.
	 */
	private static List<String> sectionTitles(Container panel) {
		List<String> titles = new ArrayList<>();
		for (Component c : panel.getComponents()) {
			if (c instanceof JXTaskPane) {
				titles.add(((JXTaskPane) c).getTitle());
			}
		}
		return titles;
	}

	@Test
	void sectionsOpenAndAChangeRedrawsTheChart() throws Exception {
		ChartConfiguration config = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		HTML5ChartRegistry.INSTANCE.getChartProvider().getPlotRegistry().getPlotProvider(HTML5Scatter3DPlotProvider.TYPE)
				.fillChartConfigurationWithSuggestedDefaults(config, data);
		// Uses the Scatter3D suggestions and then sets w as the color column, so the color section
		// has a column to show.
		config.getPlotConfigurations().get(0).getAdditionalColumns().put(HTML5Scatter3DPlotProvider.PLOT_COLUMN_COLOR, "w");
		EventListenerList listeners = new EventListenerList();
		// The distributor is a lambda returning this list, so its register and fire calls work on
		// listeners that belong to this test alone.
		ChartConfigurationEventDistributor distributor = () -> listeners;
		ChartConfigurationProvider provider = provider(config);
		// A list safe for concurrent use, since events are recorded on the thread that fires them
		// and read on the test thread.
		List<ChartEvent.EventType> events = new CopyOnWriteArrayList<>();
		distributor.registerEventListener(e -> events.add(e.getEventType()));
		// Both panels and the frame are built on the Swing event thread.
		ChartControlPanel controls = SwingTools.invokeAndWaitWithResult(
				() -> new ChartControlPanel(provider, distributor, PlotConfigUtilities.INSTANCE.getAllPlotTypes()));
		ChartDisplayPanel display = SwingTools.invokeAndWaitWithResult(() -> new ChartDisplayPanel(provider, distributor));
		JFrame frame = SwingTools.invokeAndWaitWithResult(() -> {
			JFrame f = new JFrame("charts");
			JPanel content = new JPanel();
			content.add(controls);
			content.add(display);
			f.setContentPane(content);
			f.pack();
			f.setVisible(true);
			return f;
		});
		try {
			// The init-done event starts the first drawing; waitFor then polls until the page
			// holds the chart call.
			SwingTools.invokeAndWait(distributor::fireInitDoneEvent);
			WindowDriver.waitFor(() -> page(display).contains("Highcharts.chart('html5chart0'"), "the chart page is shown");
			// plot, general, x, y, color and z axis, title, legend, tooltip
			assertEquals(9, SwingTools.invokeAndWaitWithResult(() -> sectionTitles(controls)).size());

			// Searches the whole control tree for the check box whose text is the localized legend
			// label.
			JCheckBox legend = SwingTools.invokeAndWaitWithResult(() -> checkBox(controls, I18N.getGUILabel("persistent_charts.configuration.legend.enabled.label")));
			assertNotNull(legend);
			// The click changes the configuration at once and fires exactly one event, so the list
			// is INIT_DONE followed by SETTING_CHANGED.
			SwingTools.invokeAndWait(legend::doClick);
			assertFalse(config.getLegendConfiguration().isEnabled());
			assertEquals(List.of(ChartEvent.EventType.INIT_DONE, ChartEvent.EventType.SETTING_CHANGED), events);
			WindowDriver.waitFor(() -> page(display).contains("\"legend\":{\"enabled\":false"), "the chart is drawn without legend");

			// a column the data lacks: the error page with the error's key
			config.getPlotConfigurations().get(0).setColumns(List.of("missing"));
			// The configuration-changed event for plot 0 makes the display check the configuration
			// and show the error page with the failing key.
			SwingTools.invokeAndWait(() -> distributor.fireConfigurationChangedEvent(0));
			WindowDriver.waitFor(() -> page(display).contains("chart.error.plot.column_missing"), "the error page is shown");
			assertTrue(page(display).contains("error-circle"));
		} finally {
			// Disposing in finally frees the browser and the frame even when an assertion failed.
			SwingTools.invokeAndWait(() -> {
				display.disposeChartPanel();
				frame.dispose();
			});
		}
	}

	@Test
	void disposingWhileTheChartUpdatesRaisesNoNullPointer() throws Exception {
		ChartConfiguration config = HTML5ChartRegistry.INSTANCE.getChartProvider().createSuggestedDefaultConfiguration(data, false,
				PlotConfigUtilities.INSTANCE.getAllPlotTypes());
		EventListenerList listeners = new EventListenerList();
		ChartConfigurationEventDistributor distributor = () -> listeners;
		// Built off the Swing thread and never shown; only its update path is exercised.
		ChartDisplayPanel display = new ChartDisplayPanel(provider(config), distributor);
		// what disposeChartPanel does to the panel's last progress monitor, from another thread, over and over
		Field last = ChartDisplayPanel.class.getDeclaredField("lastProgressMonitor");
		// The field is private, so reflection must open it before set.
		last.setAccessible(true);
		// The field holds an AtomicReference. The thread keeps switching it between an empty one
		// and null, so an update may meet either state at any moment.
		AtomicReference<ProgressMonitor> done = new AtomicReference<>();
		AtomicBoolean stop = new AtomicBoolean();
		Thread disposer = new Thread(() -> {
			try {
				while (!stop.get()) {
					last.set(display, done);
					last.set(display, null);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		disposer.start();
		try {
			// There is no assertion: the test fails only if an exception from these events reaches
			// the test thread.
			for (int i = 0; i < 1000; i++) {
				distributor.fireSettingChangedEvent();
			}
		} finally {
			// Stopping and joining before cleanup leaves the field at null and the thread
			// finished.
			stop.set(true);
			disposer.join();
			// the chart runs still queued are outdated: cancelled, they do not run (nor hold up a later chart of the data)
			ProgressThread.getQueuedThreads().stream().filter(t -> "persistent_charts.creation".equals(t.getKey()))
					.forEach(ProgressThread::cancel);
			// Disposes the panel after the queued runs are cancelled.
			display.disposeChartPanel();
		}
	}

	@Test
	void aPlotChangeOfAnotherChartLeavesTheRedrawnPlotsAlone() throws Exception {
		ChartConfiguration config = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
		List<ChartPlotConfiguration> plots = new ArrayList<>();
		// Two line plots, one over y and one over z.
		for (String column : List.of("y", "z")) {
			plots.add(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration("line"));
			plots.get(plots.size() - 1).setColumns(List.of(column));
		}
		config.setPlotConfigurations(plots);
		EventListenerList listeners = new EventListenerList();
		ChartConfigurationEventDistributor distributor = () -> listeners;
		ChartDisplayPanel display = new ChartDisplayPanel(provider(config), distributor);
		// a chart run of the same data, still going: the display's redraw waits for it
		CountDownLatch release = new CountDownLatch(1);
		// The run blocks until the latch is released. getID uses the same form as the display's
		// runs, keyed by the identity hash of the shared data, so the display's redraw counts as a
		// run of the same data.
		ProgressThread running = new ProgressThread("persistent_charts.creation") {

			@Override
			public void run() {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			@Override
			public String getID() {
				return "persistent_charts.creation_" + System.identityHashCode(data);
			}
		};
		running.start();
		try {
			// Waits until the run is registered as current, so the plot change below meets it.
			WindowDriver.waitFor(() -> ProgressThread.getCurrentThreads().contains(running), "the earlier run is going");
			distributor.firePlotChangedEvent(0);
			// another chart's second plot changes before this display redraws
			EventListenerList otherListeners = new EventListenerList();
			((ChartConfigurationEventDistributor) () -> otherListeners).firePlotChangedEvent(1);
			// Both plot changes have been fired by now; releasing the earlier run lets the waiting
			// redraw go ahead.
			release.countDown();
			WindowDriver.waitFor(() -> page(display).contains("Highcharts.chart('html5chart0'"), "the chart page is shown");
			// only the changed first plot animates
			assertTrue(page(display).contains("\"animation\":false,\"zIndex\":1"));
			assertFalse(page(display).contains("\"animation\":false,\"zIndex\":0"));
		} finally {
			// Counting down again in finally frees the blocked run when an assertion failed; a
			// second countDown on a released latch has no effect.
			release.countDown();
			display.disposeChartPanel();
		}
	}

	/** The data and the given configuration. */
	private static ChartConfigurationProvider provider(ChartConfiguration config) {
		// Each call returns the same shared data and configuration object, so changes the tests
		// make to config are seen by the panels.
		return new ChartConfigurationProvider() {

			@Override
			public ChartData getData() {
				return data;
			}

			@Override
			public ChartConfiguration getConfiguration() {
				return config;
			}
		};
	}

	/**
	 * Depth-first in component order, returning the first match or null. A check box whose text
	 * differs is still searched, since it is a Container too.
	 */
	private static JCheckBox checkBox(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JCheckBox && text.equals(((JCheckBox) c).getText())) {
				return (JCheckBox) c;
			}
			JCheckBox inner = c instanceof Container ? checkBox((Container) c, text) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
