/*
 * Writes ARFF and XRFF files from a CSV through a process given as XML and parses both back by
 * hand to compare values. It also drives the XML and blob import wizards by filling their named
 * text fields and clicking Finish on the event thread, then reads what they stored. Setup starts
 * the application once in command-line mode and registers a local repository named connectors_test
 * under the temporary directory. `write()` and `set()` are shared by the tests.
 */
package com.solrevex.extension.file.connectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.file.connectors.gui.tools.dialogs.wizards.dataimport.BlobImportWizard;
import com.solrevex.extension.file.connectors.gui.tools.dialogs.wizards.dataimport.xml.XMLImportWizard;
import com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizard;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;

/**
 * The ARFF and XRFF writers run from the start; the import wizards, whose registration the refused init never makes,
 * run from behind the check under Xvfb.
 */
class FileConnectorsTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		// Every repository location in these tests starts with this name, //connectors_test/.
		RepositoryManager.getInstance(null).addRepository(new LocalRepository("connectors_test", dir.resolve("repo").toFile()));
	}

	@Test
	void initIsRefusedByTheSignatureCheck() throws Exception {
		// Calling start again returns the extension list, in which the entry with id
		// advanced_file_connectors is looked up.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.filter(e -> e.getId().equals("advanced_file_connectors")).findFirst().orElseThrow().isRefused());
	}

	@Test
	void arffAndXrffWrittenFromCsvParseBackToIt() throws Exception {
		// The row values include one with a space, one with an apostrophe and ? as a missing
		// score, which exercises the writers' quoting.
		File csv = write("data.csv", "name,score\nBob Smith,1.5\nAnn's,?\n");
		// The chain is input 1 to Arff, Arff's through port to Xrff, and Xrff's through port to
		// result 1; both files go to the temporary directory.
		File process = write("p.xml", "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"advanced_file_connectors:write_arff\" name=\"Arff\"><parameter key=\"example_set_file\" value=\""
				+ dir.resolve("out.arff") + "\"/></operator>"
				+ "<operator class=\"advanced_file_connectors:write_xrff\" name=\"Xrff\"><parameter key=\"example_set_file\" value=\""
				+ dir.resolve("out.xrff") + "\"/></operator>"
				+ "<connect from_port=\"input 1\" to_op=\"Arff\" to_port=\"input\"/>"
				+ "<connect from_op=\"Arff\" from_port=\"through\" to_op=\"Xrff\" to_port=\"input\"/>"
				+ "<connect from_op=\"Xrff\" from_port=\"through\" to_port=\"result 1\"/></process></operator></process>");
		// Exit code 0 means the run succeeded; console output is sent to a discarded buffer.
		assertEquals(0, Launcher.run(process, List.of(csv), new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)));

		List<String> arff = Files.readAllLines(dir.resolve("out.arff"));
		// List entries 2 and 3 are the attribute lines: nominal values are single-quoted, and the
		// apostrophe is escaped with a backslash.
		assertEquals(List.of("@ATTRIBUTE name {'Bob Smith','Ann\\'s'}", "@ATTRIBUTE score NUMERIC"), arff.subList(2, 4));
		List<List<String>> rows = new ArrayList<>();
		for (String line : arff.subList(arff.indexOf("@DATA") + 1, arff.size())) {
			List<String> row = new ArrayList<>();
			// A match is either a quoted value that allows backslash escapes, captured in group 1,
			// or a run of non-commas in group 2; for example 'Ann\'s',? yields Ann\'s and then ?.
			Matcher value = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|([^,]+)").matcher(line);
			while (value.find()) {
				// Removing each backslash and keeping the character after it turns Ann\'s back
				// into Ann's.
				row.add(value.group(1) != null ? value.group(1).replaceAll("\\\\(.)", "$1") : value.group(2));
			}
			rows.add(row);
		}
		assertEquals(List.of(List.of("Bob Smith", "1.5"), List.of("Ann's", "?")), rows);

		// The XRFF output is parsed with the standard DOM parser; attribute and value elements are
		// read in document order.
		Document xrff = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("out.xrff").toFile());
		NodeList attributes = xrff.getElementsByTagName("attribute");
		assertEquals("name nominal score numeric", ((Element) attributes.item(0)).getAttribute("name") + " "
				+ ((Element) attributes.item(0)).getAttribute("type") + " " + ((Element) attributes.item(1)).getAttribute("name") + " "
				+ ((Element) attributes.item(1)).getAttribute("type"));
		NodeList values = xrff.getElementsByTagName("value");
		assertEquals(List.of("Bob Smith", "1.5", "Ann's", "?"), List.of(values.item(0).getTextContent(), values.item(1).getTextContent(),
				values.item(2).getTextContent(), values.item(3).getTextContent()));
	}

	@Test
	void xmlImportWizardStoresTheExampleSet() throws Exception {
		File xml = write("people.xml", "<people><p><n>Ann</n><age>30</age></p><p><n>Bob</n><age>41</age></p></people>");
		// A one-element array lets the event-thread lambda hand the wizard out.
		DataImportWizard[] wizard = new DataImportWizard[1];
		SwingUtilities.invokeAndWait(() -> {
			// The wizard is built on the event thread, and its checked exception is wrapped
			// because `Runnable` cannot throw it.
			try {
				wizard[0] = new XMLImportWizard();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			set(wizard[0], "file", xml.getPath());
			set(wizard[0], "examples", "/people/p");
			set(wizard[0], "attributes", "name = n\nage = age");
			set(wizard[0], "location", "//connectors_test/imported/people");
			// The entry is read as soon as `invokeAndWait` returns, so the store is expected to be
			// done when the click handler finishes.
			wizard[0].getFinishButton().doClick();
		});
		ExampleSet stored = (ExampleSet) ((IOObjectEntry) new RepositoryLocation("//connectors_test/imported/people").locateEntry()).retrieveData();
		assertEquals(2, stored.size());
		assertTrue(stored.getAttributes().get("age").isNumerical());
		assertEquals("Bob", stored.getExample(1).getValueAsString(stored.getAttributes().get("name")));
		assertEquals(41, stored.getExample(1).getValue(stored.getAttributes().get("age")));
	}

	@Test
	void blobImportWizardCopiesTheFile() throws Exception {
		File file = write("notes.txt", "some notes");
		SwingUtilities.invokeAndWait(() -> {
			// Unlike the XML wizard, this constructor throws no checked exception, so it needs no
			// wrapping.
			BlobImportWizard wizard = new BlobImportWizard();
			set(wizard, "file", file.getPath());
			set(wizard, "location", "//connectors_test/notes");
			wizard.getFinishButton().doClick();
		});
		// The blob entry is opened as a stream and its bytes compared with the UTF-8 bytes that
		// were written.
		try (InputStream in = ((BlobEntry) new RepositoryLocation("//connectors_test/notes").locateEntry()).openInputStream()) {
			assertArrayEquals("some notes".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
		}
	}

	/**
	 * Searches the component tree depth-first and sets the text of every text component with that
	 * name; when nothing matches, nothing happens and no error is raised.
	 */
	private static void set(Container container, String name, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JTextComponent && name.equals(component.getName())) {
				((JTextComponent) component).setText(text);
			} else if (component instanceof Container) {
				set((Container) component, name, text);
			}
		}
	}

	/**
	 * Writes the text into the temporary directory and returns it as a `File`.
	 */
	private static File write(String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text).toFile();
	}
}
