/*
 * Tests that the HTML table reader turns a page's data tables into typed example sets. The same
 * page is read from a temporary file and from a loopback HTTP server. read() builds a one-operator
 * process from the source parameters that file() or url() produce. It runs the process and
 * flattens each resulting set into comparable lines. The server and temporary folder are created
 * once and shared by all tests. The server must be running before url() is called, because that
 * method reads the bound port.
 */
package com.solrevex.extension.webtableextraction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.sun.net.httpserver.HttpServer;

/** The HTML table reader run in a process, on a page read from a file and from a loopback web server. */
class WebTableExtractionTest {

	/** Two data tables inside a layout table; the first has a caption and a repeated header name. */
	private static final String PAGE = "<html><head><title>Prices</title></head><body><table><tr><td>"
			+ "<table><caption>Fruit</caption><thead><tr><th>Name</th><th>Price</th><th>Price</th></tr></thead>"
			+ "<tbody><tr><td>apple</td><td>1.5</td><td>2</td></tr><tr><td>pear</td><td>2.25</td><td>3</td></tr></tbody></table>"
			+ "</td><td><table><tr><td>City</td><td>People</td></tr><tr><td>Oslo</td><td>700000</td></tr>"
			+ "<tr><td>Bergen</td><td>290000</td></tr></table></td></tr><tr><td>menu</td><td>footer</td></tr></table>"
			+ "<table><tr><td>one column</td></tr><tr><td>only</td></tr></table></body></html>";

	/**
	 * JUnit fills this static folder once for the whole class, so every file() call in every test
	 * writes into it.
	 */
	@TempDir
	static Path dir;

	static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		// Starts the launcher once in command-line mode, before any process in these tests is
		// built or run.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// Binding to port 0 lets the system pick a free port, which url() reads back through
		// getAddress(). The backlog is 10.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
		server.createContext("/", exchange -> {
			byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
			// Only the path /prices.html answers 200; any other path answers 404 but still
			// receives the same page body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/prices.html") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** Runs the reader with the source parameters; gives each example set as lines: title, "name:type" header, rows. */
	private static List<List<String>> read(String parameters) throws Exception {
		// The reader's collection port is wired to "result 1", so the run's first output is that
		// collection.
		Process process = new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"web_table_extraction:html_to_example_set\" name=\"Read\">" + parameters + "</operator>"
				+ "<connect from_op=\"Read\" from_port=\"collection of html data tables as example sets\" to_port=\"result 1\"/>"
				+ "</process></operator></process>");
		List<List<String>> sets = new ArrayList<>();
		// Element 0 of the run result is the collection from "result 1". Each set in it yields one
		// list of lines.
		for (ExampleSet set : ((IOObjectCollection<ExampleSet>) process.run().getElementAt(0)).getObjects()) {
			// A mutable copy is needed because the header line and one line per row are appended
			// to it.
			List<String> lines = new ArrayList<>(List.of(set.getAnnotations().getAnnotation("Table or Page Title")));
			List<Attribute> attributes = new ArrayList<>();
			for (Iterator<Attribute> i = set.getAttributes().allAttributes(); i.hasNext();) {
				attributes.add(i.next());
			}
			// The header pairs each attribute name with its value type's name, for example
			// "Price:real".
			lines.add(attributes.stream().map(a -> a.getName() + ":" + Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(a.getValueType()))
					.collect(Collectors.joining(",")));
			for (Example example : set) {
				// Cells are joined in the same attribute order as the header, so column positions
				// match.
				lines.add(attributes.stream().map(example::getValueAsString).collect(Collectors.joining(",")));
			}
			sets.add(lines);
		}
		return sets;
	}

	private static String file(String name, String html) throws Exception {
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), html);
		// The file's absolute path goes straight into the parameter value, unescaped.
		return "<parameter key=\"resource_type\" value=\"file\"/><parameter key=\"filename\" value=\"" + file + "\"/>";
	}

	private static String url(String path) {
		return "<parameter key=\"resource_type\" value=\"URL\"/><parameter key=\"url\" value=\"http://127.0.0.1:"
				+ server.getAddress().getPort() + path + "\"/>";
	}

	@Test
	void dataTablesOfAPageFromFileAndUrlBecomeTypedExampleSets() throws Exception {
		// Only the two nested data tables appear; the layout table and the one-column table give
		// no set. The captioned table takes "Fruit" as its title, and the other takes the page
		// title. Its repeated "Price" header becomes "Price-1". Cells 1.5 and 2.25 type their
		// column as real, 2 and 3 as integer.
		List<List<String>> expected = List.of(
				List.of("Fruit", "Name:text,Price:real,Price-1:integer", "apple,1.5,2", "pear,2.25,3"),
				List.of("Prices", "City:text,People:integer", "Oslo,700000", "Bergen,290000"));
		assertEquals(expected, read(file("prices.html", PAGE)));
		assertEquals(expected, read(url("/prices.html")));
	}

	@Test
	void headerCellWithoutValueNamesItsColumnByPosition() throws Exception {
		String page = "<table><tr><th>Name</th></tr><tr><td>a</td><td>1</td></tr><tr><td>b</td><td>2</td></tr></table>";
		// The header row has one cell but data rows have two, so the second column is named
		// "Attribute 2" by its 1-based position. The title is "" because the page has neither a
		// title nor a caption.
		assertEquals(List.of(List.of("", "Name:text,Attribute 2:integer", "a,1", "b,2")), read(file("short.html", page)));
	}

	@Test
	void unreadableSourceGivesAnEmptyCollectionAndAWarning() throws Exception {
		// A concurrent list, so records published from any thread can be added safely while the
		// test reads it.
		List<String> warnings = new CopyOnWriteArrayList<>();
		Handler handler = new Handler() {

			@Override
			public void publish(LogRecord record) {
				if (record.getLevel() == Level.WARNING) {
					warnings.add(record.getMessage());
				}
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		};
		// The handler sits on the root logger only for the two reads and is removed in finally, so
		// later tests are not captured.
		LogService.getRoot().addHandler(handler);
		try {
			// The resource_type parameter is left out here; only a filename that was never written
			// is given.
			assertEquals(List.of(), read("<parameter key=\"filename\" value=\"" + dir.resolve("none.html") + "\"/>"));
			assertEquals(List.of(), read(url("/gone.html")));
		} finally {
			LogService.getRoot().removeHandler(handler);
		}
		assertEquals(List.of("Error accessing the given url", "Could not retrieve results form given url",
				"Error connecting to the given url"), warnings.stream().map(w -> w.split(" (/|http)")[0]).collect(Collectors.toList()));
	}
}
