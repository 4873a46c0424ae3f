/*
 * Checks the Qlik extension in two ways. Launching must report it as refused, and creating its
 * operator must fail. QlikWriter.write must turn a two-row example set with six kinds of attribute
 * into an XML header ended by a zero byte, followed by big-endian rows. The second test finds the
 * header by scanning for the first zero byte and parses it with the JDK's DOM parser. It then
 * reads the rows back in column order with a DataInputStream, so every read must match the
 * writer's layout byte for byte.
 */
package com.solrevex.extension.qlik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.qlik.operator.io.qlik.QlikWriter;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorService;
import com.solrevex.tools.Ontology;

/**
 * The Qlik writer: its init's and its operator's signature checks refuse here, so the write is tried through
 * QlikWriter.write, which the operator's writeStream calls.
 */
class QlikWriterTest {

	/**
	 * Turns a local date-time into epoch milliseconds in the system zone, as a double, since
	 * example set rows are double arrays.
	 */
	private static double millis(LocalDateTime time) {
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	void startReportsTheRefusalAndCreatingTheWriterToo() throws Exception {
		// Launcher.start returns the extensions it handled; the one with id qlik must be among
		// them and marked refused.
		assertTrue(Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null).stream()
				.anyMatch(e -> e.getId().equals("qlik") && e.isRefused()));
		// Creating the operator by its key must fail as well, with a message that names the
		// missing signature.
		OperatorCreationException e = assertThrows(OperatorCreationException.class,
				() -> OperatorService.createOperator("qlik:write_qlik"));
		assertTrue(e.getMessage().contains("No studio signature on the code of: "), e.getMessage());
	}

	@Test
	void writesTheHeaderThenBigEndianRowsWithNullFlags() throws Exception {
		String[] names = { "name", "count", "price", "day", "moment", "clock" };
		int[] types = { Ontology.NOMINAL, Ontology.INTEGER, Ontology.REAL, Ontology.DATE, Ontology.DATE_TIME, Ontology.TIME };
		List<Attribute> attributes = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			attributes.add(AttributeFactory.createAttribute(names[i], types[i]));
		}
		// Midnight of the day, so the date column expects a whole day number, while the date-time
		// column at noon expects half a day more.
		double day = millis(LocalDate.of(2024, 3, 1).atStartOfDay());
		// The first row fills every column; the second leaves all but count as NaN, so both the
		// value path and the null-flag path are checked. The nominal cell holds the mapping index
		// of its text, and the non-ASCII text checks the UTF-8 bytes read back by zeroTerminated.
		ExampleSet set = ExampleSets.from(attributes)
				.addRow(new double[] { attributes.get(0).getMapping().mapString("Äpfel"), -7, 2.5, day,
						millis(LocalDateTime.of(2024, 3, 1, 12, 0)), millis(LocalDateTime.of(1970, 1, 1, 13, 45)) })
				.addRow(new double[] { Double.NaN, 3, Double.NaN, Double.NaN, Double.NaN, Double.NaN }).build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new QlikWriter().write(out, set, "sales");
		byte[] bytes = out.toByteArray();

		int end = 0;
		// The header ends at the first zero byte; a stream with no zero byte would run off the
		// array's end here.
		while (bytes[end] != 0) {
			end++;
		}
		Element header = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(bytes, 0, end)).getDocumentElement();
		assertEquals("sales", header.getElementsByTagName("TableName").item(0).getTextContent());
		NodeList fields = header.getElementsByTagName("QvxFieldHeader");
		// Each entry is Type, Extent, ByteWidth and FieldFormat joined by spaces; missing children
		// give empty strings, which trim and the space collapse remove, so the text column yields
		// two words. FieldFormat's text content joins the texts of its children, hence TIMEhh:mm.
		String[] expected = { "QVX_TEXT QVX_ZERO_TERMINATED", "QVX_SIGNED_INTEGER QVX_FIX 4", "QVX_IEEE_REAL QVX_FIX 8",
				"QVX_IEEE_REAL QVX_FIX 8 DATE", "QVX_IEEE_REAL QVX_FIX 8 TIMESTAMP", "QVX_TEXT QVX_ZERO_TERMINATED TIMEhh:mm" };
		for (int i = 0; i < names.length; i++) {
			Element field = (Element) fields.item(i);
			assertEquals(names[i], text(field, "FieldName"));
			assertEquals("1", text(field, "BigEndian"));
			assertEquals(expected[i], String.join(" ", text(field, "Type"), text(field, "Extent"), text(field, "ByteWidth"),
					text(field, "FieldFormat")).trim().replaceAll(" +", " "));
		}

		// after the header's 0 byte, per value a null flag (1: missing, no bytes) and the value
		DataInputStream rows = new DataInputStream(new ByteArrayInputStream(bytes, end + 1, bytes.length - end - 1));
		// Flag 0, then the nominal's text up to its zero terminator.
		assertEquals(0, rows.read());
		assertEquals("Äpfel", zeroTerminated(rows));
		// Flag and four-byte signed count, then the price column's flag, read before its
		// eight-byte double.
		assertEquals(List.of(0, -7, 0), List.of(rows.read(), rows.readInt(), rows.read()));
		assertEquals(2.5, rows.readDouble());
		// OLE automation days: 2024-03-01 is day 45352 after 1899-12-30
		assertEquals(0, rows.read());
		// A tolerance of 0.05 day, about 72 minutes, around the expected day number; the noon
		// value below adds 0.5.
		assertEquals(45352, rows.readDouble(), 0.05);
		assertEquals(0, rows.read());
		assertEquals(45352.5, rows.readDouble(), 0.05);
		assertEquals(0, rows.read());
		// The time column is written as text in its hh:mm format, not as a number.
		assertEquals("13:45", zeroTerminated(rows));
		// Second row: flag 1 for the missing name with no bytes after it, flag 0 and count 3, then
		// flag 1 for each of the four missing columns. The final -1 is end of stream, so nothing
		// follows the last row.
		assertEquals(List.of(1, 0, 3, 1, 1, 1, 1, -1), List.of(rows.read(), rows.read(), rows.readInt(), rows.read(),
				rows.read(), rows.read(), rows.read(), rows.read()));
	}

	/** The text of the element's direct child of the tag name, or "" where there is none. */
	private static String text(Element element, String tag) {
		// Only direct children are searched, so a tag of the same name deeper in the field header
		// is not picked up.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && node.getNodeName().equals(tag)) {
				return node.getTextContent();
			}
		}
		// Empty rather than null, so an absent child such as FieldFormat joins as a blank.
		return "";
	}

	private static String zeroTerminated(DataInputStream in) throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Bytes are collected raw and decoded as UTF-8 only at the end, so multi-byte characters
		// such as Ä come out whole.
		for (int b = in.read(); b != 0; b = in.read()) {
			text.write(b);
		}
		return text.toString("UTF-8");
	}
}
