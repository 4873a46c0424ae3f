package com.solrevex.extension.sasconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.tools.Ontology;

/** The SAS reader, run from a process file on a .sas7bdat file that Debian's readstat writes. */
class SASReaderTest {

	@TempDir
	static Path dir;

	private static File process;

	@BeforeAll
	static void start() throws Exception {
		// the init's hooks are empty and nothing calls its signature check
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.anyMatch(e -> e.getId().equals("sas_connector") && !e.isRefused()));
		process = dir.resolve("read.xml").toFile();
		Files.writeString(process.toPath(), "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"sas_connector:read_sas\" name=\"Read\"/>"
				+ "<connect from_port=\"input 1\" to_op=\"Read\" to_port=\"file\"/>"
				+ "<connect from_op=\"Read\" from_port=\"output\" to_port=\"result 1\"/></process></operator></process>");
	}

	/**
	 * Writes a .sas7bdat file with readstat from fixed-width text and a SAS command file (day 23436 is 2024-03-01 in
	 * SAS days). Readstat 1.1.8 writes the size of the column text block 12 bytes short (its own reader does not use
	 * it); Parso reads the block by that size, so it is set to the subheader's length less its 8-byte signature.
	 */
	private static File sasFile() throws Exception {
		Files.writeString(dir.resolve("data.txt"), "1.5 23436 abc  \n    23437 de  7\n");
		Files.writeString(dir.resolve("data.sas"), "DATA t;\nINFILE \"data.txt\";\n"
				+ "INPUT num 1-3 day 5-9 txt $11-13 later 15-15;\nFORMAT day DATE.;\nRUN;\n");
		Path file = dir.resolve("data.sas7bdat");
		Files.deleteIfExists(file);
		java.lang.Process readstat = new ProcessBuilder("readstat", "data.txt", "data.sas", "data.sas7bdat")
				.directory(dir.toFile()).redirectErrorStream(true).start();
		String output = new String(readstat.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (readstat.waitFor() != 0 || !Files.exists(file)) {
			throw new IOException("readstat failed: " + output);
		}
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
		int page = bytes.getInt(196); // the header's length: the first page follows it
		for (int i = 0; i < bytes.getShort(page + 34); i++) {
			int offset = page + (int) bytes.getLong(page + 40 + 24 * i);
			if (bytes.getLong(offset) == 0xFFFFFFFFFFFFFFFDL) {
				bytes.putShort(offset + 8, (short) (bytes.getLong(page + 48 + 24 * i) - 8));
			}
		}
		Files.write(file, bytes.array());
		return file.toFile();
	}

	private static String run(File input) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Launcher.run(process, List.of(input), new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8).trim();
	}

	@Test
	void readsTheColumnsWithTheirTypesAndValues() throws Exception {
		File file = sasFile();
		assertEquals(String.join(System.lineSeparator(), "num,day,txt,later", "1.5,2024-03-01 00:00:00,abc,?",
				"?,2024-03-02 00:00:00,de,7"), run(file));
		ExampleSet set = (ExampleSet) new Process(process).run(new IOContainer(new SimpleFileObject(file))).getElementAt(0);
		assertEquals(List.of(Ontology.REAL, Ontology.DATE_TIME, Ontology.POLYNOMINAL, Ontology.NUMERICAL),
				List.of(set.getAttributes().get("num").getValueType(), set.getAttributes().get("day").getValueType(),
						set.getAttributes().get("txt").getValueType(), set.getAttributes().get("later").getValueType()));
	}

	@Test
	void aFileThatCannotBeReadGivesTheReadingError() throws Exception {
		File named = dir.resolve("named.xml").toFile();
		Files.writeString(named.toPath(), Files.readString(process.toPath()).replace("name=\"Read\"/>",
				"name=\"Read\"><parameter key=\"sas_file\" value=\"" + dir.resolve("none.sas7bdat") + "\"/></operator>")
				.replace("<connect from_port=\"input 1\" to_op=\"Read\" to_port=\"file\"/>", ""));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(1, Launcher.run(named, List.of(), new PrintStream(out, true, StandardCharsets.UTF_8)));
		assertEquals("The SAS file cannot be read.", out.toString(StandardCharsets.UTF_8).trim());
	}
}
