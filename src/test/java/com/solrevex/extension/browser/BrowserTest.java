package com.solrevex.extension.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.browser.gui.BrowserComponent;
import com.solrevex.extension.browser.gui.BrowserPanel;
import com.solrevex.extension.browser.gui.DeveloperToolsDialog;
import com.solrevex.extension.browser.gui.HTML5ComponentFactory;
import com.solrevex.extension.browser.util.BrowserUtilities;
import com.solrevex.extension.window.WindowDriver;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.FileSystemService;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.view.swing.BrowserView;

/** The browser's URL schemes, bridge objects and factory, from behind the refused init. */
class BrowserTest {

	@BeforeAll
	static void start() throws Exception {
		// The platform must be up before any browser is created; the first test calls start again
		// to read the extension states it returns.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/**
	 * Reads the main frame's current HTML; orElseThrow fails the test if the browser has no main
	 * frame.
	 */
	private static String page(Browser browser) {
		return browser.mainFrame().orElseThrow().html();
	}

	@Test
	void initIsRefusedByTheSignatureCheck() throws Exception {
		// Picks the extension whose id is "browser" from the started extensions; orElseThrow fails
		// the test if it is absent, and it must report itself refused.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> e.getId().equals("browser")).findFirst().orElseThrow().isRefused());
	}

	@Test
	void resourcesHtmlLoaderAndForbiddenWeb() throws Exception {
		Browser browser = BrowserFactory.createBrowser(RenderingMode.OFF_SCREEN);
		List<String> failed = new ArrayList<>();
		// Each failed load is recorded as "url error", so that the two failures below can be
		// compared in the order they happened.
		browser.navigation().on(FrameLoadFailed.class, e -> failed.add(e.url() + " " + e.error()));

		browser.navigation().loadUrl("resources://com/solrevex/extension/browser/page.html");
		assertTrue(page(browser).contains("<body>served</body>"));
		assertEquals("Resource page", browser.title());

		// The test object is registered as window.bridge, so reading window.bridge from script
		// must return this very object.
		BrowserUtilities.registerJavaCallbackObject(browser, "bridge", this);
		// The HTML is served unchanged: page returns exactly the string that was loaded.
		BrowserUtilities.loadHTML(browser, "<html><body>in memory</body></html>");
		assertEquals("<html><body>in memory</body></html>", page(browser));
		assertSame(this, browser.mainFrame().orElseThrow().executeJavaScript("window.bridge"));

		// an htmlloader key is used once
		String url = browser.url();
		// Loading the same URL again fails with HTTP 404, because its key was already consumed.
		browser.navigation().loadUrl(url);
		// An http address is refused with HTTP 403 and is still listed among the debug providers
		// checked below.
		browser.navigation().loadUrl("http://127.0.0.1:9/x.js");
		assertEquals(List.of(url + " HTTP 404", "http://127.0.0.1:9/x.js HTTP 403"), failed);
		// After the two failed loads, the frame holds no HTML.
		assertEquals("", page(browser));
		assertTrue(BrowserFactory.getDebugProviders().stream().anyMatch(p -> p.getIdentifier().equals("http://127.0.0.1:9/x.js")));
		BrowserFactory.closeAsync(browser);
	}

	@Test
	void staticContentIsShownAndLinksStayOutside() {
		// The fragment is shown in a BrowserComponent whose Swing component is a BrowserView,
		// which gives access to the underlying Browser.
		BrowserComponent component = HTML5ComponentFactory.displayStaticHTML5Content("<p>static</p>", false);
		Browser browser = ((BrowserView) component.getComponent()).getBrowser();
		assertEquals("<p>static</p>", page(browser));
		// Navigating to a served page leaves the static content in place, so loads started inside
		// the component do not replace it.
		browser.navigation().loadUrl("resources://com/solrevex/extension/browser/page.html");
		assertEquals("<p>static</p>", page(browser));
		component.close();
	}

	@Test
	void panelShowsItsIndexAndDeveloperToolsOpenForIt() throws Exception {
		// The instance initializer runs after BrowserPanel's constructor, so the browser is loaded
		// once the panel exists. The overrides supply the index path, the live-reload lookup path
		// and the log prefix.
		BrowserPanel panel = new BrowserPanel() {

			{
				updateBrowser(false);
			}

			@Override
			protected String getIndexPath() {
				return "com/solrevex/extension/browser/page.html";
			}

			@Override
			protected String getDevelopmentLiveReloadLookupPath() {
				return "livereload://src/test/resources/";
			}

			@Override
			protected String getLogPrefix() {
				return "Test panel";
			}
		};
		Browser browser = ((BrowserView) panel.getBrowserComponent().getComponent()).getBrowser();
		assertTrue(page(browser).contains("served"));

		// Builds the frame on the event thread and hands it back to the test thread.
		MainFrame frame = SwingTools.invokeAndWaitWithResult(MainFrame::new);
		DeveloperToolsDialog.registerInHelpMenu(frame);
		// The entry that registerInHelpMenu adds is expected to be the last item of the help menu.
		JMenuItem item = frame.getHelpMenu().getItem(frame.getHelpMenu().getItemCount() - 1);
		SwingTools.invokeAndWait(item::doClick);
		// Polls until a DeveloperToolsDialog is showing; the text names what was awaited if the
		// wait fails.
		WindowDriver.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof DeveloperToolsDialog && w.isShowing()),
				"the developer tools dialog opens");
		DeveloperToolsDialog dialog = (DeveloperToolsDialog) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof DeveloperToolsDialog && w.isShowing()).findFirst().orElseThrow();
		List<JLabel> labels = new ArrayList<>();
		collect(dialog.getContentPane(), JLabel.class, labels);
		// Labels are collected depth-first in layout order, so the index of the label showing the
		// page title is the row of the panel's browser.
		int row = labels.stream().map(JLabel::getText).toList().indexOf("Resource page");
		assertTrue(row >= 0);
		List<JButton> buttons = new ArrayList<>();
		collect(dialog.getContentPane(), JButton.class, buttons);
		// the rows' buttons come in the rows' order, the close button last
		SwingTools.invokeAndWait(() -> buttons.get(row).doClick());
		WindowDriver.waitFor(() -> browser.devTools().isShown(), "the browser's developer tools are shown");
		// Both windows are disposed on the event thread, as Swing requires.
		SwingTools.invokeAndWait(() -> {
			dialog.dispose();
			frame.dispose();
		});
		panel.dispose();
	}

	/**
	 * Walks the container tree depth-first in getComponents order and adds every component of the
	 * given type. A matching component that is itself a container is both added and searched.
	 */
	private static <T> void collect(Container container, Class<T> type, List<T> found) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				collect((Container) c, type, found);
			}
		}
	}

	@Test
	void failedInitIsReportedInsteadOfANullPointer() throws Exception {
		// Reflection reaches the factory's private static state: INITIALIZED is cleared and the
		// off-screen engine is nulled, so the next createBrowser runs init again.
		Field initialized = BrowserFactory.class.getDeclaredField("INITIALIZED");
		Field engine = BrowserFactory.class.getDeclaredField("ENGINE_OFFSCREEN");
		initialized.setAccessible(true);
		engine.setAccessible(true);
		Object oldEngine = engine.get(null);
		((AtomicBoolean) initialized.get(null)).set(false);
		engine.set(null, null);
		// Points the user folder at a regular temp file, so init cannot use it as a folder and
		// must fail with an IllegalStateException.
		String userDir = System.getProperty(FileSystemService.PROPERTY_USER_DIR);
		File notAFolder = Files.createTempFile("browser", ".txt").toFile();
		System.setProperty(FileSystemService.PROPERTY_USER_DIR, notAFolder.getPath());
		try {
			assertThrows(IllegalStateException.class, () -> BrowserFactory.createBrowser(RenderingMode.OFF_SCREEN));
		} finally {
			System.setProperty(FileSystemService.PROPERTY_USER_DIR, userDir);
			engine.set(null, oldEngine);
		}
		// Creating and closing one more browser checks that the factory works again with the
		// restored engine.
		BrowserFactory.closeAsync(BrowserFactory.createBrowser(RenderingMode.OFF_SCREEN));
	}
}
