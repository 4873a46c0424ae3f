package com.solrevex.extension.html5charts.gui.renderer;

import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.extension.html5charts.charts.HTML5ChartProvider;
import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.HTML5ChartDescriptionContainer;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.report.Renderable;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.view.swing.graphics.BitmapUtil;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.logging.Level;

/**
 * Draws the current chart of a {@link ChartConfigurationProvider} into an image: the chart page is loaded into an
 * off-screen browser of the render size, and once the page counts all its charts as drawn (its variable
 * {@code solrevex_chart_ready}), the browser's bitmap is drawn. The browser is kept until {@link #finishRendering()}.
 */
public class VisualizationReportable implements Renderable {

	/** how long to wait for the charts to be drawn */
	private static final long READY_TIMEOUT_MILLIS = 30_000;
	private static final long READY_POLL_MILLIS = 50;

	private final ChartConfigurationProvider provider;
	private int width = 800;
	private int height = 600;
	private volatile Browser browser;

	public VisualizationReportable(ChartConfigurationProvider provider) {
		if (provider == null) {
			throw new IllegalArgumentException("provider must not be null!");
		}
		this.provider = provider;
	}

	@Override
	public int getRenderWidth(int preferredWidth) {
		if (preferredWidth > 0) {
			width = preferredWidth;
		}
		return width;
	}

	@Override
	public int getRenderHeight(int preferredHeight) {
		if (preferredHeight > 0) {
			height = preferredHeight;
		}
		return height;
	}

	/**
	 * Loads the chart page of the provider's configuration and data, and waits until its charts are drawn.
	 */
	@Override
	public synchronized void prepareRendering() {
		if (browser == null) {
			browser = BrowserFactory.createBrowser(RenderingMode.OFF_SCREEN);
		}
		browser.resize(width, height);
		HTML5ChartProvider chartProvider = HTML5ChartRegistry.INSTANCE.getChartProvider();
		int chartCount = 0;
		String html;
		try {
			HTML5ChartDescriptionContainer container = chartProvider.createChartDescriptionContainer(
					ChartConfigUtilities.INSTANCE.createDeepCopy(provider.getConfiguration()), provider.getData(), null);
			chartCount = container.getNumberOfCharts();
			html = chartProvider.getPageCreator().createChartPageHTML5(container);
		} catch (ChartGenerationException e) {
			html = chartProvider.getPageCreator().createErrorPageHTML5(I18N.getErrorMessage("chart.error." + e.getKey(), e.getArguments()));
		} catch (Exception e) {
			html = chartProvider.getPageCreator().createErrorPageHTML5(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		BrowserUtilities.loadHTML(browser, html);
		waitForCharts(chartCount);
	}

	private void waitForCharts(int chartCount) {
		long end = System.currentTimeMillis() + READY_TIMEOUT_MILLIS;
		while (chartsDrawn() < chartCount) {
			if (System.currentTimeMillis() > end) {
				LogService.getRoot().log(Level.WARNING, "Charts were not drawn in time, rendering what is shown.");
				return;
			}
			try {
				Thread.sleep(READY_POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private int chartsDrawn() {
		Frame frame = browser.mainFrame().orElse(null);
		Object ready = frame != null ? frame.executeJavaScript("solrevex_chart_ready") : null;
		return ready instanceof Number ? ((Number) ready).intValue() : 0;
	}

	@Override
	public synchronized void render(Graphics graphics, int width, int height) {
		if (browser == null) {
			return;
		}
		BufferedImage image = BitmapUtil.toBufferedImage(browser.bitmap());
		graphics.drawImage(image, 0, 0, width, height, null);
	}

	/**
	 * Closes the browser.
	 */
	@Override
	public synchronized void finishRendering() {
		BrowserFactory.closeAsync(browser);
		browser = null;
	}

	/**
	 * @return the browser showing the chart page, null before {@link #prepareRendering()} and after
	 * {@link #finishRendering()}
	 */
	public Browser getBrowser() {
		return browser;
	}
}
