/*
 * Writes Parquet files with the parquet library's example Group writer into a temporary directory
 * and reads them back through the extension's "parquet:read_parquet" operator. Reading goes two
 * ways: through a small process run by Launcher, checking its exit code and printed lines, or by
 * creating the operator directly and taking its table. start() boots the launcher once and writes
 * the shared all-types file. The write, run and read helpers carry the tests, which cover type
 * mapping, sub-second precision, several row groups, stopping, file errors and the refused plugin
 * init.
 */
package com.solrevex.extension.parquet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.NanoTime;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.parquet.operator.ParquetReaderOperator;
import com.solrevex.extension.parquet.util.ParquetReader;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;

/** The Parquet reader: files written here with the parquet library, read through the extension list. */
class ParquetTest {

	/**
	 * One optional column per physical type and logical annotation the reader maps; p32 and p64
	 * carry no annotation. All columns are optional so that a row with no values at all can be
	 * written.
	 */
	private static final String ALL_TYPES = "message m { optional binary text (UTF8); optional int32 i8 (INT_8);"
			+ " optional int32 i16 (INT_16); optional int32 i32 (INT_32); optional int32 u8 (UINT_8);"
			+ " optional int32 u16 (UINT_16); optional int32 u32 (UINT_32); optional int64 i64 (INT_64);"
			+ " optional int64 u64 (UINT_64); optional int32 tms (TIME_MILLIS); optional int64 tus (TIME_MICROS);"
			+ " optional int64 sms (TIMESTAMP_MILLIS); optional int64 sus (TIMESTAMP_MICROS); optional int32 day (DATE);"
			+ " optional int32 p32; optional int64 p64; optional float f; optional double d; optional boolean b;"
			+ " optional int96 t96; }";

	/**
	 * One JUnit temporary directory shared by every test; files written under the same name, such
	 * as read.xml in run, are simply overwritten.
	 */
	@TempDir
	static Path dir;

	private static File allTypes;

	@BeforeAll
	static void start() throws Exception {
		// Must run before any operator is created, since OperatorService resolves
		// "parquet:read_parquet" only once the extension list is loaded.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		MessageType schema = MessageTypeParser.parseMessageType(ALL_TYPES);
		// The values sit near type limits. The u32 cast of 3_000_000_000 wraps to a negative int
		// and is read back unsigned as 3000000000. The u64 value -1 becomes 2^64−1, printed as
		// 1.8446744073709552E19. tms 3_723_004 ms is 01:02:03.004. The t96 Julian day 2_440_589 is
		// 1970-01-02, and 3_600_000_000_000 ns adds one hour.
		Group full = new SimpleGroupFactory(schema).newGroup().append("text", "x").append("i8", -5).append("i16", 300)
				.append("i32", 70000).append("u8", 200).append("u16", 60000).append("u32", (int) 3_000_000_000L)
				.append("i64", 1L << 40).append("u64", -1L).append("tms", 3_723_004).append("tus", 3_723_004_005L)
				.append("sms", 1_600_000_000_123L).append("sus", 1_600_000_000_123_456L).append("day", 19_000)
				.append("p32", 7).append("p64", 1_234_567_890_123L).append("f", 1.5f).append("d", 2.25)
				.append("b", true).append("t96", new NanoTime(2_440_589, 3_600_000_000_000L));
		// The second row is an empty group, so every column is missing in it and prints as "?".
		allTypes = write("all.parquet", schema, 1, full, new SimpleGroupFactory(schema).newGroup());
	}

	private static File write(String name, MessageType schema, long rowGroupSize, Group... rows) throws Exception {
		Path file = dir.resolve(name);
		// withMinRowCountForPageSizeCheck(1) makes the writer check sizes after each row, so a
		// tiny row group size closes a group after every row.
		try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new LocalOutputFile(file)).withType(schema)
				.withRowGroupSize(rowGroupSize).withMinRowCountForPageSizeCheck(1).build()) {
			for (Group row : rows) {
				writer.write(row);
			}
		}
		return file.toFile();
	}

	/**
	 * The exit code is asserted here rather than returned, so callers get only the printed lines.
	 */
	private static List<String> run(File input, int exitCode) throws Exception {
		File process = dir.resolve("read.xml").toFile();
		// The process takes the file from process input 1 into Read's file port and sends its
		// output to result 1, so the file comes from Launcher.run's input list and not from a
		// parameter.
		Files.writeString(process.toPath(), "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"parquet:read_parquet\" name=\"Read\"/>"
				+ "<connect from_port=\"input 1\" to_op=\"Read\" to_port=\"file\"/>"
				+ "<connect from_op=\"Read\" from_port=\"output\" to_port=\"result 1\"/></process></operator></process>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(exitCode, Launcher.run(process, List.of(input), new PrintStream(out, true, StandardCharsets.UTF_8)));
		// \\R splits on any line break, so the platform's line separator does not affect the list.
		return Arrays.asList(out.toString(StandardCharsets.UTF_8).split("\\R"));
	}

	private static Table read(File file) throws Exception {
		ParquetReaderOperator reader = (ParquetReaderOperator) OperatorService.createOperator("parquet:read_parquet");
		reader.setParameter("parquet_file", file.getPath());
		// read() is called directly on the operator, outside any process, and getTable() unwraps
		// its result.
		return reader.read().getTable();
	}

	/**
	 * Formats in the JVM's default time zone, so the expected strings match printed times that are
	 * rendered in that zone on any machine.
	 */
	private static String local(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	@Test
	void launcherRunPrintsEveryMappedTypeAndMissingValues() throws Exception {
		String time = local("HH:mm:ss", 3_723_004);
		String stamp = local("yyyy-MM-dd HH:mm:ss", 1_600_000_000_123L);
		// The expected output is the header, the full row and an all-"?" row. day is 19_000 days ×
		// 86_400_000 ms, and t96 is 90_000_000 ms, that is 25 hours after the epoch.
		assertEquals(List.of("text,i8,i16,i32,u8,u16,u32,i64,u64,tms,tus,sms,sus,day,p32,p64,f,d,b,t96",
				"x,-5,300,70000,200,60000,3000000000,1099511627776,1.8446744073709552E19," + time + "," + time + ","
						+ stamp + "," + stamp + "," + local("yyyy-MM-dd HH:mm:ss", 19_000L * 86_400_000) + ",7,1234567890123,1.5,2.25,true,"
						+ local("yyyy-MM-dd HH:mm:ss", 90_000_000),
				"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?"), run(allTypes, 0));
	}

	@Test
	void typesMapToTheirColumnTypesAndKeepSubSecondValues() throws Exception {
		Table table = read(allTypes);
		List<String> types = new ArrayList<>();
		for (String label : table.labels()) {
			// Produces entries such as "i64=REAL", in column order.
			types.add(label + "=" + table.column(label).type().id());
		}
		assertEquals(List.of("text=NOMINAL", "i8=INTEGER_53_BIT", "i16=INTEGER_53_BIT", "i32=INTEGER_53_BIT",
				"u8=INTEGER_53_BIT", "u16=INTEGER_53_BIT", "u32=INTEGER_53_BIT", "i64=REAL", "u64=REAL", "tms=TIME",
				"tus=TIME", "sms=DATE_TIME", "sus=DATE_TIME", "day=DATE_TIME", "p32=INTEGER_53_BIT", "p64=REAL", "f=REAL",
				"d=REAL", "b=NOMINAL", "t96=DATE_TIME"), types);
		// 3_723_004 ms = 1 h 2 min 3 s 4 ms; tus adds 5 µs more, so both keep their fraction of a
		// second.
		assertEquals(LocalTime.of(1, 2, 3, 4_000_000), table.column("tms").getObject(0));
		assertEquals(LocalTime.of(1, 2, 3, 4_005_000), table.column("tus").getObject(0));
		// sus holds microseconds; 1_600_000_000_123_456 µs keeps at least the milliseconds of
		// 1_600_000_000_123.
		assertEquals(Instant.ofEpochMilli(1_600_000_000_123L), table.column("sus").getObject(0));
		// 19_000 days after 1970-01-01 is 2022-01-08 at UTC midnight.
		assertEquals(Instant.parse("2022-01-08T00:00:00Z"), table.column("day").getObject(0));
		assertEquals(Instant.parse("1970-01-02T01:00:00Z"), table.column("t96").getObject(0));
	}

	@Test
	void readsAcrossRowGroups() throws Exception {
		MessageType schema = MessageTypeParser.parseMessageType("message m { required int32 n; }");
		Group[] rows = new Group[5];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new SimpleGroupFactory(schema).newGroup().append("n", i * 10);
		}
		// a row group size of one byte closes a group after every row
		Column n = read(write("groups.parquet", schema, 1, rows)).column("n");
		assertEquals(5, n.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(i * 10, n.getNumeric(i));
		}
	}

	@Test
	void aStopEndsTheRead() throws Exception {
		MessageType schema = MessageTypeParser.parseMessageType("message m { required int32 n; }");
		// A single row, so the row group size plays no part here.
		File file = write("stop.parquet", schema, 1024, new SimpleGroupFactory(schema).newGroup().append("n", 1));
		Process process = new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"parquet:read_parquet\" name=\"Read\"><parameter key=\"parquet_file\" value=\""
				+ file.getPath() + "\"/></operator></process></operator></process>");
		// The stop comes before read(), so the read must check the process state and end with
		// ProcessStoppedException.
		process.stop();
		assertThrows(ProcessStoppedException.class, () -> ((ParquetReaderOperator) process.getOperator("Read")).read());
	}

	@Test
	void fileErrors() throws Exception {
		File text = dir.resolve("not.parquet").toFile();
		// Plain CSV text is not a Parquet file; on the command line this gives exit code 1 and one
		// generic line.
		Files.writeString(text.toPath(), "a,b\n1,2\n");
		assertEquals(List.of("Something went wrong while reading input."), run(text, 1));
		UserError missing = assertThrows(UserError.class, () -> read(dir.resolve("missing.parquet").toFile()));
		assertEquals("file_consumer.error_loading_file", missing.getErrorIdentifier());
		UserError none = assertThrows(UserError.class,
				() -> ((ParquetReaderOperator) OperatorService.createOperator("parquet:read_parquet")).read());
		assertEquals("file_consumer.no_file_defined", none.getErrorIdentifier());
		assertEquals("No file is given: set the file parameter or connect a file to the file input.", none.getMessage());
	}

	@Test
	void initRefusesAndThePreloadFileReadsFromBehindIt() throws Exception {
		// start returns the extension list, in which the "parquet" entry is expected to be marked
		// refused.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.anyMatch(e -> e.getId().equals("parquet") && e.isRefused()));
		assertThrows(LinkageError.class, () -> Class.forName(PluginInitParquet.class.getName()));
		// what initPlugin would do: copy the bundled file out and open it with the factory's reader
		Path copy = dir.resolve("preload.parquet");
		// The bundled resource is copied to a file because init takes a URI.
		try (InputStream in = ParquetTest.class.getClassLoader().getResourceAsStream("solrevex_preload.parquet");
				ParquetReader reader = DependencyManager.getFactory().createReader()) {
			Files.copy(in, copy);
			reader.init(copy.toUri());
			// The preload file holds two rows; the first field is "name" and its first value is
			// "a".
			assertEquals(2, reader.getMaxRows());
			assertEquals("name", reader.getFieldTypes()[0].getName());
			assertEquals("a", reader.readNext().getData().getString(0, 0));
		}
	}
}
