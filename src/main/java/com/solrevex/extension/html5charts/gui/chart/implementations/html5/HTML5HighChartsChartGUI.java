package com.solrevex.extension.html5charts.gui.chart.implementations.html5;

import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.browser.gui.BrowserComponent;
import com.solrevex.extension.browser.gui.HTML5ComponentFactory;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.util.HTML5ChartDescriptionContainer;
import com.solrevex.extension.html5charts.gui.chart.ChartEventCallbackHandler;
import com.solrevex.extension.html5charts.gui.chart.ChartGUI;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.SwingTools;
import com.teamdev.jxbrowser.browser.Browser;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows the chart pages of the registered chart provider in a browser. A chart page is built anew for every
 * description (a full refresh and an update both load the new page); links leave the browser.
 */
public class HTML5HighChartsChartGUI implements ChartGUI {

	/** the name under which the page reaches the chart event handler */
	public static final String CHART_EVENTS_OBJECT = "solrevex_chart_events";

	private final JPanel panel = new JPanel(new BorderLayout());
	private Browser browser;
	private BrowserComponent browserComponent;

	public HTML5HighChartsChartGUI() {
		panel.setBackground(Colors.WHITE);
	}

	@Override
	public void setChartDescription(HTML5ChartDescriptionContainer chartDescription, boolean fullRefresh) {
		showPage(HTML5ChartRegistry.INSTANCE.getChartProvider().getPageCreator().createChartPageHTML5(chartDescription));
	}

	@Override
	public void setError(String message) {
		showPage(HTML5ChartRegistry.INSTANCE.getChartProvider().getPageCreator().createErrorPageHTML5(message));
	}

	private synchronized void showPage(String html) {
		BrowserUtilities.loadHTML(getBrowser(), html);
	}

	/**
	 * @return the browser showing the charts, made on first use
	 */
	public synchronized Browser getBrowser() {
		if (browser == null) {
			browser = BrowserFactory.createBrowser();
			BrowserUtilities.addRmUrlHandler(browser);
			browserComponent = HTML5ComponentFactory.createBrowserComponent(browser);
			SwingTools.invokeLater(() -> {
				panel.add(browserComponent.getComponent(), BorderLayout.CENTER);
				panel.revalidate();
			});
		}
		return browser;
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	@Override
	public synchronized void disposeGUI() {
		if (browserComponent != null) {
			browserComponent.close();
			browserComponent = null;
			browser = null;
		}
	}

	@Override
	public void setChartEventCallbackHandler(ChartEventCallbackHandler chartEventCallbackHandler) {
		BrowserUtilities.registerJavaCallbackObject(getBrowser(), CHART_EVENTS_OBJECT, chartEventCallbackHandler);
	}
}
