/*
 * Runs the chart-to-image and images-to-GIF operators in one-operator processes and checks the
 * images, stored entries, errors, preview and location editor that come out. start launches the
 * application, registers a chart provider and the example set adapter only when the registry has
 * none, adds a local repository in the temporary folder, and starts a daemon thread that polls
 * every 20 ms. That thread looks at each off-screen browser of the shared engine and, on a chart
 * page whose solrevex_chart_ready variable has no value yet, saves the page HTML in lastPage and
 * sets the variable to 1. Chart operators rely on that thread to see their chart as drawn, and the
 * tests read lastPage to check which configuration went into the page. stop ends the thread's loop
 * and removes the repository. All tests share the repository, and each GIF test overwrites the
 * entry //animated/anim/two.
 */
package com.solrevex.extension.animated_plots;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.ProcessStateListener;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.animated_plots.gui.ImagePreviewRenderer;
import com.solrevex.extension.animated_plots.gui.RepositoryLocationWithSuffixValueCellEditor;
import com.solrevex.extension.animated_plots.ioo.ImageFileObject;
import com.solrevex.extension.animated_plots.parameter.ParameterTypeRepositoryLocationWithSuffix;
import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.adapter.ChartDataAdapterFactory;
import com.solrevex.extension.html5charts.charts.adapter.impl.es.ChartDataForExampleSet;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.implementations.html5.HTML5HighChartsProvider;
import com.solrevex.extension.html5charts.charts.plot.util.PlotConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.PersistentContentMapperStore;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.Ontology;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;

/** Charts drawn to PNG images and images joined into a GIF, from the extension list, behind the refused inits. */
class AnimatedPlotsTest {

	@TempDir
	static Path dir;
	/**
	 * Shared by all tests; removed again in stop.
	 */
	static LocalRepository repository;
	/**
	 * Volatile so the polling thread sees the false set in stop and leaves its loop.
	 */
	static volatile boolean drawing = true;
	/** the last chart page the off-screen browser was given */
	static volatile String lastPage;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// what the charts' refused initPlugin would have registered
		try {
			// Throws UnsupportedOperationException while no provider is registered; only then are
			// the provider and adapter added, so they are registered once.
			HTML5ChartRegistry.INSTANCE.getChartProvider();
		} catch (UnsupportedOperationException e) {
			HTML5ChartRegistry.INSTANCE.registerChartProvider(new HTML5HighChartsProvider());
			ChartDataAdapterFactory.INSTANCE.registerAdapter(ExampleSet.class, ChartDataForExampleSet::new);
		}
		repository = new LocalRepository("animated", dir.toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		// the page's scripts, which the engine stand-in does not run: each chart page counts its chart drawn
		Browser first = BrowserFactory.createBrowser(RenderingMode.OFF_SCREEN);
		Engine engine = first.engine();
		BrowserFactory.closeAsync(first);
		Thread page = new Thread(() -> {
			while (drawing) {
				for (Browser browser : engine.browsers()) {
					Frame frame = browser.mainFrame().orElse(null);
					// The null check makes each page count once: after the property is set the
					// result is no longer null, so lastPage keeps the most recently drawn page.
					if (frame != null && frame.html().contains("var solrevex_chart_ready = 0;")
							&& frame.executeJavaScript("solrevex_chart_ready") == null) {
						lastPage = frame.html();
						// Setting the window property does what the page's own script would do
						// when the chart is finished.
						frame.<JsObject>executeJavaScript("window").putProperty("solrevex_chart_ready", 1);
					}
				}
				try {
					// An interrupt ends the thread at once instead of waiting for drawing to turn
					// false.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon thread cannot keep the JVM alive if stop never runs.
		page.setDaemon(true);
		page.start();
	}

	@AfterAll
	static void stop() {
		drawing = false;
		RepositoryManager.getInstance(null).removeRepository(repository);
	}

	/**
	 * Six rows with x from 0 to 5 and y = x * x, that is 0, 1, 4, 9, 16 and 25.
	 */
	private static ExampleSet rows() {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute y = AttributeFactory.createAttribute("y", Ontology.REAL);
		ExampleSetBuilder builder = ExampleSets.from(List.of(x, y));
		for (int i = 0; i < 6; i++) {
			builder.addRow(new double[] { i, i * i });
		}
		return builder.build();
	}

	/** A process of one operator: its first inputs from the process inputs, its first output at the first result. */
	private static Process process(String key, int inputs, String... parameters) throws Exception {
		Process process = new Process();
		ExecutionUnit main = process.getRootOperator().getSubprocess(0);
		Operator operator = OperatorService.createOperator("animated_plots:" + key);
		// Parameters come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			operator.setParameter(parameters[i], parameters[i + 1]);
		}
		main.addOperator(operator);
		for (int i = 0; i < inputs; i++) {
			// Operator input i is fed from process input i + 1, so inputs may not exceed the
			// operator's input ports.
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByIndex(i));
		}
		operator.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(1));
		return process;
	}

	private static ImageFileObject plot(Process process, IOObject... inputs) throws Exception {
		// The first result is cast to ImageFileObject; any other result type throws
		// ClassCastException.
		return (ImageFileObject) process.run(new IOContainer(inputs)).getElementAt(0);
	}

	private static BufferedImage image(ImageFileObject object) throws Exception {
		return ImageIO.read(object.openStream());
	}

	private static byte[] read(String location) throws Exception {
		// The location must point to a binary entry, otherwise the cast throws; the stream is
		// closed by the try block.
		try (InputStream in = ((BinaryEntry) new RepositoryLocation(location).locateData()).openInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	void initsAreRefused() throws Exception {
		// Both extensions must be in the list returned by start and both marked refused; a missing
		// one shortens the list and fails the check.
		assertEquals(List.of(true, true), Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> List.of("animated_plots", "cta").contains(e.getId())).map(e -> e.isRefused()).toList());
	}

	@Test
	void chartByDefaultByPortByParameterAndByKeptConfiguration() throws Exception {
		// With no configuration the chart is built from the data alone, and the PNG has exactly
		// the width and height parameters.
		ImageFileObject byDefault = plot(process("plot_html5_chart", 1, "width", "320", "height", "200"), rows());
		assertEquals("png", byDefault.getFiletype());
		assertEquals(List.of(320, 200), List.of(image(byDefault).getWidth(), image(byDefault).getHeight()));

		// The same suggested configuration the provider would build for the rows, with a title
		// holding the macro %{run}.
		ChartConfiguration config = HTML5ChartRegistry.INSTANCE.getChartProvider().createSuggestedDefaultConfiguration(
				ChartDataAdapterFactory.INSTANCE.forObject(rows()), false, PlotConfigUtilities.INSTANCE.getAllPlotTypes());
		config.getTitleConfiguration().setTitle("Squares of %{run}");
		byte[] json = ChartConfigUtilities.INSTANCE.createJsonFromConfiguration(config, false).getBytes(StandardCharsets.UTF_8);
		Process byPort = process("plot_html5_chart", 2, "width", "300", "height", "150", "min_value", "-7");
		// The listener adds the macro run when the process starts, so the page title becomes
		// "Squares of the first run".
		byPort.addProcessStateListener(new ProcessStateListener() {

			@Override
			public void started(Process process) {
				process.getMacroHandler().addMacro("run", "the first run");
			}

			@Override
			public void paused(Process process) {
			}

			@Override
			public void resumed(Process process) {
			}

			@Override
			public void stopped(Process process) {
			}
		});
		// The second input carries the configuration as JSON bytes; min_value -7 must reach the
		// page as "min":-7.
		ImageFileObject fromPort = plot(byPort, rows(), new BufferedFileObject(json));
		assertEquals(List.of(300, 150), List.of(image(fromPort).getWidth(), image(fromPort).getHeight()));
		assertTrue(lastPage.contains("Squares of the first run"), "macro substituted");
		assertTrue(lastPage.contains("\"min\":-7"), "fixed Y bound");

		// The JSON is stored as /configs/squares.json so that the config parameter below can name
		// it.
		try (var out = repository.createFolders("/configs").createBinaryEntry("squares.json").openOutputStream()) {
			out.write(json);
		}
		// The file location has no suffix: the operator stores the image as squares.png and
		// reports that location as the source.
		ImageFileObject fromEntry = plot(process("plot_html5_chart", 1, "config", "//animated/configs/squares.json", "width", "200",
				"height", "100", "file", "//animated/plots/squares"), rows());
		assertEquals(List.of(200, 100), List.of(image(fromEntry).getWidth(), image(fromEntry).getHeight()));
		assertEquals("//animated/plots/squares.png", fromEntry.getSource());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		fromEntry.openStream().transferTo(bytes);
		// The bytes stored in the repository must equal the bytes of the returned image.
		assertArrayEquals(bytes.toByteArray(), read("//animated/plots/squares.png"));

		// the configuration kept for the location the data came from
		ExampleSet stored = rows();
		// The Source annotation ties the data to //animated/data/rows; the configuration stored as
		// pc.json for that location is used when no config is given, so the page shows "Kept
		// squares".
		stored.getAnnotations().setAnnotation("Source", "//animated/data/rows");
		config.getTitleConfiguration().setTitle("Kept squares");
		PersistentContentMapperStore.INSTANCE.store("pc.json", ChartConfigUtilities.INSTANCE.createJsonFromConfiguration(config, false),
				new RepositoryLocation("//animated/data/rows"));
		plot(process("plot_html5_chart", 1, "width", "120", "height", "90"), stored);
		assertTrue(lastPage.contains("Kept squares"), "kept configuration");
	}

	@Test
	void chartWithAMissingConfigurationEntryOrNoSizeFailsWithAMessage() throws Exception {
		OperatorException missing = assertThrows(OperatorException.class,
				() -> plot(process("plot_html5_chart", 1, "config", "//animated/configs/none.json"), rows()));
		assertTrue(missing.getMessage().contains("entry not found"), missing.getMessage());
		// Width 0 must fail before any drawing, with the exact message below.
		OperatorException empty = assertThrows(OperatorException.class, () -> plot(process("plot_html5_chart", 1, "width", "0"), rows()));
		assertEquals("Width and height of the image must be greater than 0", empty.getMessage());
	}

	@Test
	void chartRefusesToRunInAParallelLoop() throws Exception {
		Process process = process("plot_html5_chart", 1);
		// the parameter of the parallel loops that hold it
		process.getRootOperator().setParameter("enable_parallel_execution", "true");
		// The error identifier and the text shown to the user are both checked.
		UserError error = assertThrows(UserError.class, () -> plot(process, rows()));
		assertEquals("cannot_run_in_parallel", error.getErrorIdentifier());
		assertEquals("This operator cannot run inside a loop that runs in parallel.", error.getMessage());
	}

	@Test
	void storedImageIsClosed() throws Exception {
		// The local repository keeps the entry's bytes in a file ending in .blob next to the
		// entry's name.
		plot(process("plot_html5_chart", 1, "width", "50", "height", "40", "file", "//animated/closed/chart"), rows());
		// toRealPath resolves links so the path compares equal to the targets read from
		// /proc/self/fd, and it throws if the blob file was not written.
		Path blob = dir.resolve("closed/chart.png.blob").toRealPath();
		// Lists this JVM's open file descriptors on Linux; a descriptor whose link cannot be read,
		// such as one closed meanwhile, counts as no match.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(blob);
				} catch (Exception e) {
					return false;
				}
			}), "the stored image's file is still open");
		}
	}

	private static ImageFileObject png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A black RGB image of the given size, encoded as PNG in memory.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return new ImageFileObject(out.toByteArray(), "png");
	}

	private static ImageFileObject gif(IOObject... objects) throws Exception {
		// All objects travel as one collection on the single input, at four images per second,
		// always stored at //animated/anim/two.
		return plot(process("create_gif", 1, "imgs_per_second", "4", "file", "//animated/anim/two"),
				new IOObjectCollection<>(List.of(objects)));
	}

	@Test
	void twoImagesBecomeALoopingGifOnTheLargestCanvas() throws Exception {
		// 40 by 30 and 30 by 50: the canvas takes the larger width, 40, and the larger height, 50.
		ImageFileObject gif = gif(png(40, 30), png(30, 50));
		assertEquals("gif", gif.getFiletype());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		gif.openStream().transferTo(bytes);
		assertArrayEquals(bytes.toByteArray(), read("//animated/anim/two.gif"));
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			reader.setInput(in);
			assertEquals(2, reader.getNumImages(true));
			// The standard GIF stream metadata tree carries the logical screen size.
			IIOMetadataNode stream = (IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
			IIOMetadataNode screen = (IIOMetadataNode) stream.getElementsByTagName("LogicalScreenDescriptor").item(0);
			assertEquals(List.of("40", "50"), List.of(screen.getAttribute("logicalScreenWidth"), screen.getAttribute("logicalScreenHeight")));
			// The second frame's delay is checked.
			IIOMetadataNode frame = (IIOMetadataNode) reader.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
			// 4 images per second: 250 ms, in hundredths
			assertEquals("25", ((IIOMetadataNode) frame.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
			// The looping application extension is read from the first frame's metadata.
			IIOMetadataNode loop = (IIOMetadataNode) ((IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0"))
					.getElementsByTagName("ApplicationExtension").item(0);
			assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
			// a loop count of 0: forever
			assertArrayEquals(new byte[] { 1, 0, 0 }, (byte[]) loop.getUserObject());
		} finally {
			// Released in finally so a failed assertion does not leave the reader holding the
			// stream.
			reader.dispose();
		}
	}

	@Test
	void objectsThatAreNoImagesAreSkipped() throws Exception {
		// The middle object is a plain file of text, not an image, so only the two PNGs become
		// frames.
		ImageFileObject gif = gif(png(20, 10), new BufferedFileObject("text".getBytes(StandardCharsets.UTF_8)), png(20, 10));
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif.openStream())) {
			reader.setInput(in);
			assertEquals(2, reader.getNumImages(true));
		} finally {
			reader.dispose();
		}
	}

	@Test
	void imagesThatCannotBeDecodedAreSkipped() throws Exception {
		// The first object claims png but its bytes cannot be decoded, so it is skipped and two
		// frames remain.
		ImageFileObject gif = gif(new ImageFileObject("no image".getBytes(StandardCharsets.UTF_8), "png"), png(20, 10), png(20, 10));
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif.openStream())) {
			reader.setInput(in);
			assertEquals(2, reader.getNumImages(true));
		} finally {
			reader.dispose();
		}
	}

	@Test
	void previewShowsAStoredImageWhosePathHasAnApostrophe() throws Exception {
		// The apostrophe in the folder name must survive both the HTML attribute and the URL built
		// from it.
		BinaryEntry entry = repository.createFolders("/it's").createBinaryEntry("dot.png");
		try (var out = entry.openOutputStream()) {
			png(3, 2).openStream().transferTo(out);
		}
		JScrollPane pane = (JScrollPane) new ImagePreviewRenderer().getVisualizationComponent(entry, null);
		String html = ((JEditorPane) pane.getViewport().getView()).getText();
		// Takes the value between the first src=" and the next quote; the page is expected to hold
		// its image there.
		String src = html.substring(html.indexOf("src=\"") + 5, html.indexOf('"', html.indexOf("src=\"") + 5));
		try (InputStream in = java.net.URI.create(src).toURL().openStream()) {
			// A width of 3 shows that the URL really opens the stored 3 by 2 image.
			assertEquals(3, ImageIO.read(in).getWidth());
		}
	}

	@Test
	void previewShowsTheImageAndTheStoredEntry() throws Exception {
		ImageFileObject gif = gif(png(20, 10), png(20, 10));
		// The preview must work for the image object and for the repository entry at the GIF's
		// stored location; both give the 20 by 10 frame.
		for (Object shown : new Object[] { gif, new RepositoryLocation("//animated/anim/two.gif").locateData() }) {
			JScrollPane pane = (JScrollPane) new ImagePreviewRenderer().getVisualizationComponent(shown, null);
			String html = ((JEditorPane) pane.getViewport().getView()).getText();
			String src = html.substring(html.indexOf("src=\"") + 5, html.indexOf('"', html.indexOf("src=\"") + 5));
			try (InputStream in = java.net.URI.create(src).toURL().openStream()) {
				BufferedImage image = ImageIO.read(in);
				assertEquals(List.of(20, 10), List.of(image.getWidth(), image.getHeight()));
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void locationEditorOffersFoldersAndEntriesOfItsSuffix() throws Exception {
		// what the refused initPlugin would have registered
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeRepositoryLocationWithSuffix.class,
				RepositoryLocationWithSuffixValueCellEditor.class);
		// The suffix is given as " GIF " with spaces and capitals, yet the check below expects
		// a.gif to be accepted.
		Object editor = PropertyPanel.instantiateValueCellEditor(new ParameterTypeRepositoryLocationWithSuffix("file", "", true, " GIF "));
		// The filter method is not public, so reflection is used to reach it.
		Method filter = RepositoryLocationWithSuffixValueCellEditor.class.getDeclaredMethod("getRepositoryFilter");
		filter.setAccessible(true);
		Predicate<Entry> accepts = (Predicate<Entry>) filter.invoke(editor);
		Folder folder = repository.createFolders("/editor");
		// A folder, a .gif entry, a .png entry and a process entry: only the folder and the .gif
		// pass.
		List<Entry> entries = new ArrayList<>(List.of(folder, folder.createBinaryEntry("a.gif"), folder.createBinaryEntry("b.png"),
				folder.createProcessEntry("p", new Process().getXML())));
		assertEquals(List.of(true, true, false, false), entries.stream().map(accepts::test).toList());
	}
}
