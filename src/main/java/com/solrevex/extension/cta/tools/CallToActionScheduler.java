package com.solrevex.extension.cta.tools;

import com.solrevex.gui.renderer.html.HTMLRenderer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

/**
 * Runs the calls to action: {@link #init()} starts its executor, {@link #shutdown()} stops it. A call to action is
 * shown through the visualization that {@link com.solrevex.extension.cta.gui.CTAVisualizationRegistrar} sets.
 */
public enum CallToActionScheduler {

	INSTANCE;

	private volatile ExecutorService executor;
	private volatile Function<String, HTMLRenderer> visualization;

	/**
	 * Sets how a call to action's HTML page is shown.
	 */
	public void setVisualization(Function<String, HTMLRenderer> visualization) {
		this.visualization = visualization;
	}

	/**
	 * Starts the executor (once).
	 */
	public synchronized void init() {
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor(r -> {
				Thread thread = new Thread(r, "Call to action scheduler");
				thread.setDaemon(true);
				return thread;
			});
		}
	}

	/**
	 * @return whether the executor runs
	 */
	public boolean isRunning() {
		ExecutorService current = executor;
		return current != null && !current.isShutdown();
	}

	/**
	 * Shows the call to action's page on the executor; the future gives its renderer, or null where no visualization
	 * is set or the page cannot be shown.
	 *
	 * @throws IllegalStateException if the scheduler does not run
	 */
	public Future<HTMLRenderer> show(String html) {
		ExecutorService current = executor;
		if (current == null || current.isShutdown()) {
			throw new IllegalStateException("The call to action scheduler does not run.");
		}
		return CompletableFuture.supplyAsync(() -> {
			Function<String, HTMLRenderer> shown = visualization;
			return shown == null ? null : shown.apply(html);
		}, current);
	}

	/**
	 * Stops the executor; calls to action not yet shown are dropped.
	 */
	public synchronized void shutdown() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}
}
