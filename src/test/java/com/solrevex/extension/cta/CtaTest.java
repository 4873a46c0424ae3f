/*
 * Checks that the launcher lists the call to action extension as refused, then performs its
 * final-check start by hand and drives the scheduler through start, show and shutdown. Before
 * that, it registers an HTML renderer backed by a JLabel, so a shown page can be read back as
 * label text.
 */
package com.solrevex.extension.cta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.cta.gui.CTAVisualizationRegistrar;
import com.solrevex.extension.cta.tools.CallToActionScheduler;
import com.solrevex.gui.renderer.html.HTMLRenderer;
import com.solrevex.gui.renderer.html.HTMLRendererRegistry;
import com.solrevex.tools.usagestats.CtaEventAggregator;

/** The call to action hook, refused from the start and run from behind its check. */
class CtaTest {

	@Test
	void finalChecksStartTheSchedulerAndItsShutdownStopsIt() throws Exception {
		// orElseThrow fails the test if no cta entry is listed at all.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> e.getId().equals("cta")).findFirst().orElseThrow().isRefused());
		// the HTML renderer the refused browser init would have registered: here a label holding the page
		HTMLRendererRegistry.HTML.registerRenderer(html -> new HTMLRenderer() {

			// Starts with the first page, and loadHTML replaces its text, so getComponent always
			// returns this same label.
			private final JLabel label = new JLabel(html);

			@Override
			public JComponent getComponent() {
				return label;
			}

			@Override
			public void registerJavascriptCallback(String objectName, Object callbackObject) {
			}

			@Override
			public boolean executeJavascript(String javascript) {
				// Returning false reports that no script ran.
				return false;
			}

			@Override
			public void loadHTML(String html) {
				label.setText(html);
			}

			@Override
			public void loadHTMLAndWait(String html) {
				loadHTML(html);
			}

			@Override
			public void close() {
			}
		});
		// what the refused initFinalChecks does; its shutdown hook then runs shutdown
		CtaEventAggregator.INSTANCE.setCtaSystemLive();
		CTAVisualizationRegistrar.register();
		// The scheduler starts here and must report running before show is called.
		CallToActionScheduler.INSTANCE.init();
		assertTrue(CallToActionScheduler.INSTANCE.isRunning());
		// show returns a future of the renderer holding the page, and get waits at most five
		// seconds for it.
		HTMLRenderer shown = CallToActionScheduler.INSTANCE.show("<html>offer</html>").get(5, TimeUnit.SECONDS);
		assertEquals("<html>offer</html>", ((JLabel) shown.getComponent()).getText());

		CallToActionScheduler.INSTANCE.shutdown();
		assertFalse(CallToActionScheduler.INSTANCE.isRunning());
		// After shutdown, show throws IllegalStateException at once instead of handing back a
		// future.
		assertThrows(IllegalStateException.class, () -> CallToActionScheduler.INSTANCE.show("<html>late</html>"));
	}
}
