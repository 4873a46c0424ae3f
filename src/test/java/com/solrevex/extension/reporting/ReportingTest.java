/*
 * Tests the reporting extension from start to finish. Each test runs a process that feeds either
 * the small SALES table or a Chart result through Generate Report and then Report. The process is
 * built with static helpers imported from CoreOperatorsTest or assembled directly in code. The
 * test then reads back the HTML, PDF or RTF files, or the repository blob entries, that were
 * written. Class setup starts the platform once in command-line mode and registers the Chart
 * renderer, which the chart runs depend on. All tests write into one shared temporary folder, each
 * under its own subfolder. The last test drives the options dialog on the Swing thread and checks
 * the parameters its OK button writes.
 */
package com.solrevex.extension.reporting;

import static com.solrevex.extension.core.CoreOperatorsTest.connect;
import static com.solrevex.extension.core.CoreOperatorsTest.operator;
import static com.solrevex.extension.core.CoreOperatorsTest.parameter;
import static com.solrevex.extension.core.CoreOperatorsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.reporting.gui.report.ReportOptionDialog;
import com.solrevex.extension.reporting.gui.report.ReportOptionsGUIComponents;
import com.solrevex.extension.reporting.operator.ReportGenerator;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.tools.dialogs.ErrorDialog;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.report.Renderable;
import com.solrevex.report.Reportable;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

/** Reports of hand-made data written by processes, in every format and target, and the options dialog. */
class ReportingTest {

	/**
	 * A header row and two data rows. Several assertions expect these exact values back, for
	 * example "Bonn feb 23" as a PDF text row and "<td>23</td>" in HTML, so a change here must be
	 * matched there.
	 */
	private static final String SALES = "store,month,sales\nAachen,jan,17\nBonn,feb,23\n";

	/**
	 * The field is static, so JUnit creates one folder for the whole class. Each test therefore
	 * picks a distinct subfolder or file name so that outputs from different tests stay apart.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Runs once before any test creates an operator or runs a process.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// The chart tests pass a Chart object as input; this registration ties that class to
		// ChartRenderer, whose fixed-size drawing the image and PDF checks inspect.
		RendererService.registerRenderer(Chart.class, new ChartRenderer());
	}

	/** Opens a report of the format in the target folder, reports input 1 under "Sales table". */
	private static String reportProcess(String format, String target, String more) {
		// A target starting with "//" is written as repository_location with target "repository";
		// any other target goes into output_directory with target "file". For example,
		// "//reports/sales/html" selects the repository. Both operators share report_name "sales",
		// so Report adds to the report Generate opened. Input 1 flows through Generate's "through
		// 1" into Report's "reportable in". The extra parameters in more are appended to Generate
		// only.
		return operator("reporting:generate_report", "Generate", parameter("report_name", "sales")
				+ parameter("format", format) + parameter(target.startsWith("//") ? "repository_location" : "output_directory", target)
				+ parameter("target", target.startsWith("//") ? "repository" : "file") + more)
				+ operator("core:report", "Report", parameter("report_name", "sales") + parameter("report_item_header", "Sales table"))
				+ connect(null, "input 1", "Generate", "through 1") + connect("Generate", "through 1", "Report", "reportable in");
	}

	/** A test-only result whose renderer draws a bar chart. */
	static class Chart extends ResultObjectAdapter {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Gives Chart no visualization component and a reportable whose size is always 200 by 100,
	 * whatever size is asked for. The image checks depend on those fixed dimensions.
	 */
	static class ChartRenderer extends AbstractRenderer {

		@Override
		public String getName() {
			return "Chart";
		}

		@Override
		public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
			return null;
		}

		@Override
		public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
			return new Renderable() {

				@Override
				public void prepareRendering() {}

				@Override
				public void finishRendering() {}

				@Override
				public int getRenderWidth(int preferredWidth) {
					// The JPG check expects exactly this width in the written image.
					return 200;
				}

				@Override
				public int getRenderHeight(int preferredHeight) {
					return 100;
				}

				@Override
				public void render(Graphics graphics, int width, int height) {
					// The red bar covers x 0 to 79 and y 40 to 99. The blue bar covers x 100 to
					// 179 and y 10 to 99. The PNG check samples (150, 50), which lies only inside
					// the blue bar.
					graphics.setColor(Color.RED);
					graphics.fillRect(0, 40, 80, 60);
					graphics.setColor(Color.BLUE);
					graphics.fillRect(100, 10, 80, 90);
				}
			};
		}
	}

	/** Runs a report of the format into the folder programmatically, with a chart after the table. */
	private static void reportWithChart(String format, File folder, String imageFormat) throws Exception {
		// Built in code rather than through reportProcess so that html_image_format can be set and
		// a Chart, not a table, can be the input. Ports are connected by index: process input 1
		// goes to Generate's first input, and Generate's first output goes to Report's first
		// input.
		Process process = new Process();
		Operator generate = OperatorService.createOperator("reporting:generate_report");
		generate.setParameter("report_name", "sales");
		generate.setParameter("format", format);
		generate.setParameter("output_directory", folder.getPath());
		generate.setParameter("html_image_format", imageFormat);
		Operator report = OperatorService.createOperator("core:report");
		report.setParameter("report_name", "sales");
		// The PDF chart check searches the text for this header.
		report.setParameter("report_item_header", "Sales chart");
		process.getRootOperator().getSubprocess(0).addOperator(generate);
		process.getRootOperator().getSubprocess(0).addOperator(report);
		process.getRootOperator().getProcessInput(1).connectTo(generate.getInputPorts().getPortByIndex(0));
		generate.getOutputPorts().getPortByIndex(0).connectTo(report.getInputPorts().getPortByIndex(0));
		process.run(new IOContainer(new Chart()));
	}

	@Test
	void htmlReportHoldsTheTableTocAndLogoAndWritesImagesAsFiles() throws Exception {
		File folder = dir.resolve("html").toFile();
		// The SALES text becomes the process input, and the report is written as files into the
		// "html" folder.
		run(dir, reportProcess("html", folder.getPath(), ""), SALES);
		String index = Files.readString(folder.toPath().resolve("index.html"));
		// The table of contents links its first section, "Sales table", to the anchor l1.
		assertTrue(index.contains("<li><a href=\"#l1\">Sales table</a>"), index);
		assertTrue(index.contains("<th>store</th>") && index.contains("<td>Bonn</td>") && index.contains("<td>23</td>"), index);
		assertTrue(index.contains("<img src=\"logo.png\" width=\"128\""), index);
		assertEquals(128, ImageIO.read(new File(folder, "logo.png")).getWidth());

		File charts = dir.resolve("charts").toFile();
		// Three runs go into the same folder, each with a different image format. Each check reads
		// the file with the matching suffix, so an earlier run's image cannot satisfy a later
		// check. The index.html check comes after the SVG run and expects an object tag for the
		// SVG file.
		reportWithChart("html", charts, "png");
		// The pixel is blue only if the renderer's drawing reached the PNG at its own coordinates.
		assertEquals(Color.BLUE.getRGB(), ImageIO.read(new File(charts, "image1.png")).getRGB(150, 50));
		reportWithChart("html", charts, "jpg");
		assertEquals(200, ImageIO.read(new File(charts, "image1.jpg")).getWidth());
		reportWithChart("html", charts, "svg");
		assertTrue(Files.readString(charts.toPath().resolve("image1.svg")).contains("<svg"));
		assertTrue(Files.readString(charts.toPath().resolve("index.html")).contains("<object data=\"image1.svg\""));
	}

	@Test
	void pdfReportHasTheTableTocOutlinesPageNumbersAndTheTemplateUnderEachPage() throws Exception {
		// A one-page PDF whose only content is the text "DRAFT TEMPLATE". The later checks expect
		// that text on both the contents page and the table page.
		File template = dir.resolve("template.pdf").toFile();
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				content.newLineAtOffset(100, 700);
				content.showText("DRAFT TEMPLATE");
				content.endText();
			}
			document.save(template);
		}
		File folder = dir.resolve("pdf").toFile();
		run(dir, reportProcess("pdf", folder.getPath(),
				parameter("template_type", "pdf") + parameter("pdf_template_file", template.getPath())), SALES);
		try (PDDocument pdf = Loader.loadPDF(new File(folder, "sales.pdf"))) {
			// Page 1 holds the table of contents and page 2 the table.
			assertEquals(2, pdf.getNumberOfPages());
			PDFTextStripper stripper = new PDFTextStripper();
			// With no end page set, text is read from page 2 to the end, which here is only the
			// table page.
			stripper.setStartPage(2);
			String tablePage = stripper.getText(pdf);
			assertTrue(tablePage.contains("store month sales") && tablePage.contains("Bonn feb 23"), tablePage);
			// The trailing "2" is the page number printed at the foot of the table page.
			assertTrue(tablePage.contains("DRAFT TEMPLATE") && tablePage.trim().endsWith("2"), tablePage);
			stripper.setStartPage(1);
			stripper.setEndPage(1);
			String tocPage = stripper.getText(pdf);
			// The contents entry gives the section title, a dotted leader and the table's page
			// number, 2.
			assertTrue(tocPage.contains("Sales table.....2") && tocPage.contains("DRAFT TEMPLATE"), tocPage);
			List<String> outline = new ArrayList<>();
			// Collects only the top-level outline items.
			for (PDOutlineItem item : pdf.getDocumentCatalog().getDocumentOutline().children()) {
				outline.add(item.getTitle());
			}
			// The third item names the column range of the three SALES columns.
			assertEquals(List.of("Table Of Contents", "Sales table", "columns 1-3"), outline);
		}
		File charts = dir.resolve("pdf-chart").toFile();
		reportWithChart("pdf", charts, "png");
		try (PDDocument pdf = Loader.loadPDF(new File(charts, "sales.pdf"))) {
			assertTrue(new PDFTextStripper().getText(pdf).contains("Sales chart"));
			// The index is zero-based, so this is the second page. An XObject among its resources
			// shows that the chart was embedded there as an image.
			assertTrue(pdf.getPage(1).getResources().getXObjectNames().iterator().hasNext());
		}
	}

	@Test
	void rtfReportHoldsTheTableText() throws Exception {
		File folder = dir.resolve("rtf").toFile();
		run(dir, reportProcess("rtf", folder.getPath(), ""), SALES);
		String rtf = Files.readString(folder.toPath().resolve("sales.rtf"));
		// The failure message shows only the first 20 characters.
		assertTrue(rtf.startsWith("{\\rtf1"), rtf.substring(0, 20));
		// In RTF each table cell ends with the \cell control word.
		assertTrue(rtf.contains("Sales table") && rtf.contains("Aachen\\cell") && rtf.contains("23\\cell"), rtf);
		File charts = dir.resolve("rtf-chart").toFile();
		reportWithChart("rtf", charts, "png");
		// Decoded as ISO-8859-1, which maps every byte to a character, so the picture's bytes
		// cannot fail decoding as they could under UTF-8. \pict opens an RTF picture.
		assertTrue(Files.readString(charts.toPath().resolve("sales.rtf"), StandardCharsets.ISO_8859_1).contains("\\pict"));
	}

	/** A table of one column is written to RTF with its header. */
	@Test
	void rtfReportHoldsAOneColumnTable() throws Exception {
		File folder = dir.resolve("rtf-one-column").toFile();
		// A table with a single column, "store", and two rows.
		run(dir, reportProcess("rtf", folder.getPath(), ""), "store\nAachen\nBonn\n");
		String rtf = Files.readString(folder.toPath().resolve("sales.rtf"));
		// \b0 turns bold off immediately before the header cell ends, so the header cell is bold.
		assertTrue(rtf.contains("store\\b0\\cell") && rtf.contains("Bonn\\cell"), rtf);
	}

	/** An image template that cannot be read leaves the PDF report without a template. */
	@Test
	void pdfReportWithAnUnreadableImageTemplateIsWrittenWithoutIt() throws Exception {
		// A text file given a .png name, so it cannot be read as an image.
		File image = Files.writeString(dir.resolve("not-an-image.png"), "text").toFile();
		File folder = dir.resolve("pdf-image").toFile();
		run(dir, reportProcess("pdf", folder.getPath(),
				parameter("template_type", "image") + parameter("image_template_file", image.getPath())), SALES);
		try (PDDocument pdf = Loader.loadPDF(new File(folder, "sales.pdf"))) {
			// The report is still written, and its table text is present.
			assertTrue(new PDFTextStripper().getText(pdf).contains("Bonn feb 23"));
		}
		// the template's failure is shown in error messages, closed here
		SwingUtilities.invokeAndWait(() -> {
			// Window access must happen on the event thread. Disposing each ErrorDialog stops it
			// from lingering into later tests.
			for (Window window : Window.getWindows()) {
				if (window instanceof ErrorDialog) {
					window.dispose();
				}
			}
		});
	}

	@Test
	void repositoryTargetCreatesBlobEntries() throws Exception {
		// Registered under the name "reports" so that "//reports/..." targets resolve to it. It is
		// removed in finally so the shared RepositoryManager is unchanged for other tests.
		LocalRepository repository = new LocalRepository("reports", dir.resolve("repository").toFile());
		RepositoryManager.getInstance(null).addRepository(repository);
		try {
			run(dir, reportProcess("html", "//reports/sales/html", ""), SALES);
			run(dir, reportProcess("pdf", "//reports/sales/pdf", ""), SALES);
			assertEquals("blob", repository.locate("/sales/html/index.html").getType());
			assertEquals("blob", repository.locate("/sales/html/logo.png").getType());
			assertEquals("blob", repository.locate("/sales/pdf/sales.pdf").getType());
			// On disk a blob entry is stored as its entry name with ".blob" appended.
			assertTrue(Files.readString(dir.resolve("repository/sales/html/index.html.blob")).contains("<td>Aachen</td>"));
		} finally {
			RepositoryManager.getInstance(null).removeRepository(repository);
		}
	}

	@Test
	void reportingWithoutAnOpenReportOrItsFolderFails() throws Exception {
		// Report runs with no Generate Report before it, so no report is open and the run fails
		// with report.not_open.
		Process process = new Process();
		Operator report = OperatorService.createOperator("core:report");
		report.setParameter("report_name", "nothing");
		process.getRootOperator().getSubprocess(0).addOperator(report);
		process.getRootOperator().getProcessInput(1).connectTo(report.getInputPorts().getPortByIndex(0));
		UserError error = assertThrows(UserError.class, () -> process.run(new IOContainer(new Chart())));
		assertEquals("report.not_open", error.getErrorIdentifier());
		// a report into files needs its folder
		Process noFolder = new Process();
		// A Generate Report with no parameters set fails because output_directory is undefined;
		// the check compares both its key and its message.
		noFolder.getRootOperator().getSubprocess(0).addOperator(OperatorService.createOperator("reporting:generate_report"));
		UndefinedParameterError undefined = assertThrows(UndefinedParameterError.class, () -> noFolder.run(new IOContainer()));
		assertEquals(List.of("output_directory", "The parameter output_directory is not set."), List.of(undefined.getKey(), undefined.getMessage()));
	}

	/**
	 * Walks the component tree depth-first, adding a matching parent before its children.
	 * Containers are both collected and searched. The result follows getComponents order, which
	 * the tests rely on when they index the results. It returns an empty list when nothing
	 * matches.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(find((Container) component, type));
			}
		}
		return found;
	}

	@Test
	void optionsDialogOpensAndWritesTheChoicesIntoTheParameters() throws Exception {
		ReportGenerator generator = (ReportGenerator) OperatorService.createOperator("reporting:generate_report");
		ReportOptionDialog[] dialog = new ReportOptionDialog[1];
		// The dialog must be created on the event thread. The one-element array lets the lambda
		// hand it back to the test.
		SwingUtilities.invokeAndWait(() -> dialog[0] = generator.showOptionsDialog());
		try {
			List<String> titles = new ArrayList<>();
			for (ReportOptionsGUIComponents.FontSelector selector : find(dialog[0].getContentPane(),
					ReportOptionsGUIComponents.FontSelector.class)) {
				// The cast assumes every FontSelector has a TitledBorder.
				titles.add(((TitledBorder) selector.getBorder()).getTitle());
			}
			// Titles appear in the depth-first order in which find returns the selectors.
			assertEquals(List.of("Page Title Font", "Section 2 Title Font", "Section 3 Title Font", "Section 4 Title Font",
					"Section 5 Title Font", "Text Content Font"), titles);
			SwingUtilities.invokeAndWait(() -> {
				ReportOptionsGUIComponents.PageSizePanel page = find(dialog[0].getContentPane(),
						ReportOptionsGUIComponents.PageSizePanel.class).get(0);
				// In the page size panel, the first combo box is the size and the second the
				// orientation. Per the assertions below, the third spinner is the top margin.
				find(page, JComboBox.class).get(0).setSelectedItem("A5");
				find(page, JComboBox.class).get(1).setSelectedItem("landscape");
				find(page, JSpinner.class).get(2).setValue(50);
				ReportOptionsGUIComponents.FontSelector sectionTwo = find(dialog[0].getContentPane(),
						ReportOptionsGUIComponents.FontSelector.class).get(1);
				// The first spinner of the second font selector holds its size, set as a double.
				find(sectionTwo, JSpinner.class).get(0).setValue(30d);
				// Clicking OK is what copies the choices into the generator's parameters.
				find(dialog[0].getContentPane(), AbstractButton.class).stream().filter(b -> "OK".equals(b.getText()))
						.findFirst().get().doClick();
			});
			// Per these assertions, A5 is stored as "3" and landscape as 1.
			assertEquals("3", generator.getParameters().getParameter("page_size"));
			assertEquals(3, generator.getParameterAsInt("page_size"));
			assertEquals(1, generator.getParameterAsInt("page_format"));
			assertEquals(50, generator.getParameterAsInt("top_page_margin"));
			assertEquals(30d, generator.getParameterAsDouble("section_two_font_size"));
			// Values left untouched in the dialog are expected to keep their defaults: the
			// Helvetica font and the table header color.
			assertEquals("Helvetica", generator.getParameterAsString("section_two_font"));
			assertEquals(new Color(220, 220, 220), generator.getParameterAsColor("table_header_color"));
		} finally {
			// Disposed on the event thread in finally, so the dialog is closed even when an
			// assertion fails.
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
		}
	}
}
