/*
 * Builds PDFs with PDFBox in a temporary directory, one page per table and ruled or text-only, and
 * also serves one of them over a loopback HTTP server. Each test runs one of the extension's two
 * operators, "read_pdf" or "read_pdfs", in a process built in code by run, passing parameters and
 * optional example-set inputs, and gets back the collection of extracted example sets. header and
 * cells turn a set back into strings, so that assertTable can compare it with the source arrays.
 * Other tests check type guessing, source annotations, error identifiers, the tuning parameters,
 * and PdfDataTableExtractor's page decisions directly.
 */
package com.solrevex.extension.pdftableextraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.pdftableextraction.operator.PdfDataTableExtractor;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

/** PDF tables to example sets: both operators created from the extension list and run in a process. */
class PdfTableExtractionTest {

	/**
	 * Row 0 of each array is the header, and the other rows are data. The numeric columns let the
	 * reader guess value types.
	 */
	private static final String[][] RULED = { { "Name", "Qty", "Price" }, { "apple", "3", "1.5" },
			{ "pear", "7", "2.25" } };
	private static final String[][] PLAIN = { { "City", "Code", "Area" }, { "Oslo", "11", "454" },
			{ "Bergen", "22", "465" }, { "Kiel", "33", "118" }, { "Turku", "44", "245" } };

	@TempDir
	static Path dir;

	/**
	 * Serves plain.pdf so that URL reading can be tested without leaving the machine.
	 */
	private static HttpServer server;
	private static File ruledPdf;
	private static File plainPdf;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		ruledPdf = pdf("ruled.pdf", true, RULED);
		plainPdf = pdf("plain.pdf", false, PLAIN);
		// Port 0 picks a free port, and url() reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/plain.pdf", exchange -> {
			// Reads the file on every request, so the file must already be written before the
			// server starts taking requests, as it is just above.
			byte[] body = Files.readAllBytes(plainPdf.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** One page per table; a ruled table gets its grid drawn, a plain one only its text in columns. */
	private static File pdf(String name, boolean ruled, String[][]... tables) throws IOException {
		File file = dir.resolve(name).toFile();
		try (PDDocument document = new PDDocument()) {
			for (String[][] table : tables) {
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					// PDF coordinates start at the bottom left, so rows step down from y=700. For
					// example, row 1, column 2 has its text at x = 72 + 200 + 4 = 276 and y = 700
					// − 20 − 14 = 666, inside its 100 × 20 cell.
					float left = 72, top = 700, width = 100, height = 20;
					for (int r = 0; r < table.length; r++) {
						for (int c = 0; c < table[r].length; c++) {
							content.beginText();
							content.setFont(new PDType1Font(org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName.HELVETICA), 10);
							content.newLineAtOffset(left + c * width + 4, top - r * height - 14);
							content.showText(table[r][c]);
							content.endText();
						}
					}
					if (ruled) {
						int columns = table[0].length;
						// For n rows and m columns the grid is n+1 horizontal and m+1 vertical
						// lines. RULED gets 4 of each, and a single stroke() draws them all.
						for (int r = 0; r <= table.length; r++) {
							content.moveTo(left, top - r * height);
							content.lineTo(left + columns * width, top - r * height);
						}
						for (int c = 0; c <= columns; c++) {
							content.moveTo(left + c * width, top);
							content.lineTo(left + c * width, top - table.length * height);
						}
						content.stroke();
					}
				}
			}
			document.save(file);
		}
		return file;
	}

	@SuppressWarnings("unchecked")
	private static List<ExampleSet> run(String key, Map<String, String> parameters, ExampleSet... inputs)
			throws Exception {
		Process process = new Process();
		// Keys are qualified with the extension prefix, such as "pdf_table_extraction:read_pdf".
		Operator operator = OperatorService.createOperator("pdf_table_extraction:" + key);
		parameters.forEach(operator::setParameter);
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		for (int i = 0; i < inputs.length; i++) {
			// Process input i+1 goes to the operator's input port i; with no inputs, nothing is
			// connected.
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByIndex(i));
		}
		operator.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(1));
		// Result 1 holds the operator's first output, a collection of example sets, whose objects
		// are returned in order.
		return ((IOObjectCollection<ExampleSet>) process.run(new IOContainer(inputs)).getElementAt(0)).getObjects();
	}

	private static List<String> header(ExampleSet set) {
		List<String> names = new ArrayList<>();
		// allAttributes() also visits special attributes, so the header lists every column name.
		Iterator<Attribute> attributes = set.getAttributes().allAttributes();
		attributes.forEachRemaining(a -> names.add(a.getName()));
		return names;
	}

	private static List<List<String>> cells(ExampleSet set) {
		List<List<String>> rows = new ArrayList<>();
		for (Example example : set) {
			List<String> row = new ArrayList<>();
			for (Attribute attribute : set.getAttributes()) {
				// Each cell is compared as its display string, so "3" and "1.5" match their source
				// text whatever the value type.
				row.add(example.getValueAsString(attribute));
			}
			rows.add(row);
		}
		return rows;
	}

	private static void assertTable(String[][] expected, ExampleSet set) {
		// The first expected row must equal the attribute names exactly, in order.
		assertEquals(List.of(expected[0]), header(set));
		List<List<String>> rows = new ArrayList<>();
		for (int r = 1; r < expected.length; r++) {
			rows.add(List.of(expected[r]));
		}
		assertEquals(rows, cells(set));
	}

	@Test
	void pluginInitLoadsTheExtensionAndItsOperators() throws Exception {
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.anyMatch(e -> e.getId().equals("pdf_table_extraction") && !e.isRefused()));
		assertTrue(OperatorService.getOperatorKeys()
				.containsAll(List.of("pdf_table_extraction:read_pdf", "pdf_table_extraction:read_pdfs")));
	}

	@Test
	void readPdfFileGivesRuledTableWithGuessedTypes() throws Exception {
		// File mode through the "filename" parameter, which yields one set for the single ruled
		// page.
		List<ExampleSet> tables = run("read_pdf", Map.of("filename", ruledPdf.getPath()));
		assertEquals(1, tables.size());
		assertTable(RULED, tables.get(0));
		// Qty holds only whole numbers and becomes INTEGER, while Price holds fractions and
		// becomes REAL.
		assertEquals(Ontology.INTEGER, tables.get(0).getAttributes().get("Qty").getValueType());
		assertEquals(Ontology.REAL, tables.get(0).getAttributes().get("Price").getValueType());
		// Each set records where it came from; for a file this is the path as given.
		assertEquals(ruledPdf.getPath(), tables.get(0).getAnnotations().getAnnotation("Source Document"));
	}

	@Test
	void readPdfUrlGivesPlainTextTable() throws Exception {
		// resource_type "URL" switches the source to the url parameter; the page has no ruling
		// lines and is still read as one table.
		List<ExampleSet> tables = run("read_pdf", Map.of("resource_type", "URL", "url", url("plain.pdf")));
		assertEquals(1, tables.size());
		assertTable(PLAIN, tables.get(0));
	}

	@Test
	void readPdfErrors() throws Exception {
		File empty = dir.resolve("empty.pdf").toFile();
		try (PDDocument document = new PDDocument()) {
			// A blank page gives no table, so the result is an empty list rather than an error.
			document.addPage(new PDPage());
			document.save(empty);
		}
		assertTrue(run("read_pdf", Map.of("filename", empty.getPath())).isEmpty());
		File notPdf = Files.writeString(dir.resolve("not.pdf"), "no pdf").toFile();
		// Text that is not a PDF fails with "read_pdf.2001".
		assertEquals("read_pdf.2001", assertThrows(UserError.class,
				() -> run("read_pdf", Map.of("filename", notPdf.getPath()))).getErrorIdentifier());
		// A URL without a scheme fails with "313".
		assertEquals("313", assertThrows(UserError.class,
				() -> run("read_pdf", Map.of("resource_type", "URL", "url", "127.0.0.1/plain.pdf"))).getErrorIdentifier());
	}

	@Test
	void readPdfsFileAndUrl() throws Exception {
		assertTable(RULED, run("read_pdfs", Map.of("filename", ruledPdf.getPath())).get(0));
		assertTable(PLAIN, run("read_pdfs", Map.of("resource_type", "URL", "url", url("plain.pdf"))).get(0));
	}

	@Test
	void readPdfsReadsPathsAndUrlsFromExampleSet() throws Exception {
		Attribute path = AttributeFactory.createAttribute("path", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(path);
		for (String value : new String[] { ruledPdf.getPath(), url("plain.pdf"), dir.resolve("missing.pdf").toString() }) {
			// Nominal values are stored as their mapping index, so mapString's index is the row
			// value.
			builder.addRow(new double[] { path.getMapping().mapString(value) });
		}
		List<ExampleSet> tables = run("read_pdfs", Map.of("resource_type", "example set", "attribute", "path"),
				builder.build());
		// the missing file is skipped
		assertEquals(2, tables.size());
		assertTable(RULED, tables.get(0));
		assertTable(PLAIN, tables.get(1));
		// For a URL the annotation holds the URL string.
		assertEquals(url("plain.pdf"), tables.get(1).getAnnotations().getAnnotation("Source Document"));
	}

	@Test
	void readPdfsTuningAndEdgeDetectionParameters() throws Exception {
		// a text table of five lines has no text edge spanning six lines, so no table is detected
		assertTrue(run("read_pdfs", Map.of("filename", plainPdf.getPath(), "tune edge detection criteria", "true",
				"required text lines for edge", "6")).isEmpty());
		String[][] headerOnly = { { "A", "B", "C" } };
		// Two pages: the first has an empty "B" header and an empty middle column, and the second
		// is a header with no data rows.
		File headerPdf = pdf("header.pdf", true, new String[][] { { "A", "", "C" }, { "1", "", "3" } }, headerOnly);
		List<ExampleSet> kept = run("read_pdfs", Map.of("filename", headerPdf.getPath()));
		// The empty header cell is named by its position, "Attribute 2".
		assertEquals(List.of(List.of("A", "Attribute 2", "C"), List.of("A", "B", "C")),
				List.of(header(kept.get(0)), header(kept.get(1))));
		// with a heuristic ratio of 0.4 the small grid (ratio 0.5) counts as tabular: spreadsheet extraction only
		File twoPages = pdf("two.pdf", true, RULED, SMALL);
		assertEquals(3, run("read_pdfs", Map.of("filename", twoPages.getPath())).size());
		assertEquals(2, run("read_pdfs", Map.of("filename", twoPages.getPath(), "tune extraction criteria", "true",
				"heuristic ratio for table content", "0.4")).size());
		List<ExampleSet> tuned = run("read_pdfs", Map.of("filename", headerPdf.getPath(), "tune extraction criteria",
				"true", "discard tables with no rows", "true", "discard empty attributes", "true"));
		assertEquals(1, tuned.size());
		assertEquals(List.of("A", "C"), header(tuned.get(0)));
	}

	@Test
	void readPdfsReportsMissingFileAndMissingInput() throws Exception {
		// A missing file in "filename" mode fails with "301", unlike example-set mode, where
		// missing files are skipped.
		assertEquals("301", assertThrows(UserError.class,
				() -> run("read_pdfs", Map.of("filename", dir.resolve("missing.pdf").toString()))).getErrorIdentifier());
		// Example-set mode with no example set passed in fails because its input is unconnected.
		assertThrows(UserError.class, () -> run("read_pdfs", Map.of("resource_type", "example set", "attribute", "path")));
	}

	@Test
	void readPdfsReportsAMissingPathAttribute() throws Exception {
		Attribute path = AttributeFactory.createAttribute("path", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(path);
		builder.addRow(new double[] { path.getMapping().mapString(ruledPdf.getPath()) });
		// The set has only "path", so asking for an attribute named "file" fails.
		assertThrows(UserError.class, () -> run("read_pdfs", Map.of("resource_type", "example set", "attribute", "file"), builder.build()));
	}

	private static final String[][] SMALL = { { "X", "Y" }, { "1", "2" } };

	@Test
	void extractorTakesPagesInOrderAndReadsPages() throws Exception {
		File twoPages = pdf("two.pdf", true, RULED, SMALL);
		PdfDataTableExtractor extractor = new PdfDataTableExtractor();
		// Type 0 reads the argument as a file path.
		List<String[][]> tables = extractor.decideAndExtract(twoPages.getPath(), 0);
		// page 1 is tabular (within the text's bounds its lines give 2x3 cells, its text 3x3: ratio 0.83),
		// so it gets spreadsheet extraction only; page 2 is not (1x1 against 2x2: ratio 0.5), so it is read
		// by detection + basic extraction and then by spreadsheet extraction as well
		assertEquals(3, tables.size());
		assertEquals(List.of(List.of(RULED[0]), List.of("X", "Y"), List.of("X", "Y")),
				List.of(List.of(tables.get(0)[0]), List.of(tables.get(1)[0]), List.of(tables.get(2)[0])));
		// type 2 picks file or URL from the path; any other type reads nothing
		assertEquals(1, extractor.decideAndExtract(url("plain.pdf"), 2).size());
		assertTrue(extractor.decideAndExtract(twoPages.getPath(), 5).isEmpty());
		// getAllPages gives one entry per PDF page, so two here.
		assertEquals(2, extractor.getAllPages(twoPages.getPath()).size());
		assertFalse(extractor.getPage(twoPages.getPath(), 2).getText().isEmpty());
	}
}
