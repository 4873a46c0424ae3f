/*
 * Writes an example set to a file in the format chosen by the export type: QLIK hands the stream
 * to QlikWriter, EXCEL builds an .xlsx workbook with Apache POI and CSV writes UTF-8 text. The
 * Excel and CSV writers share the column list from attributes(), so both write a header row in the
 * iterator's order and then one row per example, leaving missing values empty. Any other type is
 * refused with an IllegalArgumentException.
 */
package com.solrevex.extension.modelsimulator.export;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.qlik.operator.io.qlik.QlikWriter;
import com.solrevex.tools.Ontology;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes data to a file of an export type: a Qlik .qvx table, an Excel .xlsx sheet or a .csv file, each with the
 * column names in its header and one row per example.
 */
public final class ExportFileTools {

	/**
	 * Excel limits sheet names to 31 characters; longer names are cut to this length.
	 */
	private static final int EXCEL_MAX_SHEET_NAME = 31;

	private ExportFileTools() {}

	public static void export(ExampleSet exampleSet, String name, File file, ExportTypePanel.ExportTypes type)
			throws Exception {
		switch (type) {
			case QLIK:
				// try-with-resources closes the stream even when QlikWriter throws; the exception
				// still reaches the caller.
				try (OutputStream out = new FileOutputStream(file)) {
					new QlikWriter().write(out, exampleSet, name);
				}
				break;
			case EXCEL:
				writeExcel(exampleSet, name, file);
				break;
			case CSV:
				writeCsv(exampleSet, file);
				break;
			default:
				throw new IllegalArgumentException("No file is written for the export type " + type);
		}
	}

	private static List<Attribute> attributes(ExampleSet exampleSet) {
		List<Attribute> result = new ArrayList<>();
		Iterator<Attribute> iterator = exampleSet.getAttributes().allAttributes();
		// The list is taken once, so the header and every row use the same column order.
		iterator.forEachRemaining(result::add);
		return result;
	}

	private static void writeExcel(ExampleSet exampleSet, String name, File file) throws IOException {
		List<Attribute> attributes = attributes(exampleSet);
		try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			// Characters Excel forbids in sheet names, \ / ? * [ ] and :, become underscores, and
			// a null or empty name becomes Data; for example a/b:c becomes a_b_c.
			String sheetName = name == null || name.isEmpty() ? "Data" : name.replaceAll("[\\\\/?*\\[\\]:]", "_");
			Sheet sheet = workbook.createSheet(sheetName.length() > EXCEL_MAX_SHEET_NAME
					? sheetName.substring(0, EXCEL_MAX_SHEET_NAME) : sheetName);
			// One date style is made per workbook and shared by every date cell, since Excel caps
			// the number of cell styles in a workbook.
			CellStyle dateStyle = workbook.createCellStyle();
			dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
			Row header = sheet.createRow(0);
			for (int i = 0; i < attributes.size(); i++) {
				header.createCell(i).setCellValue(attributes.get(i).getName());
			}
			// Row 0 is the header, so data starts at row 1.
			int rowIndex = 1;
			for (Example example : exampleSet) {
				Row row = sheet.createRow(rowIndex++);
				for (int i = 0; i < attributes.size(); i++) {
					Attribute attribute = attributes.get(i);
					double value = example.getValue(attribute);
					if (Double.isNaN(value)) {
						// A missing value leaves no cell at that position, which Excel shows as
						// empty.
						continue;
					}
					Cell cell = row.createCell(i);
					if (attribute.isNominal()) {
						cell.setCellValue(example.getValueAsString(attribute));
					} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.DATE_TIME)) {
						// The value is taken as milliseconds since the epoch and shown with the
						// date style; without the style Excel would show a bare serial number.
						cell.setCellValue(new Date((long) value));
						cell.setCellStyle(dateStyle);
					} else {
						// Other numbers become numeric cells, so Excel can compute with them.
						cell.setCellValue(value);
					}
				}
			}
			// The workbook is written only after all rows are built; the file was already opened
			// and truncated when the try began.
			workbook.write(out);
		}
	}

	private static void writeCsv(ExampleSet exampleSet, File file) throws IOException {
		List<Attribute> attributes = attributes(exampleSet);
		try (BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
			List<String> cells = new ArrayList<>();
			for (Attribute attribute : attributes) {
				cells.add(quote(attribute.getName()));
			}
			writer.write(String.join(",", cells));
			// newLine writes the platform's line separator, so line endings differ between
			// systems.
			writer.newLine();
			for (Example example : exampleSet) {
				cells.clear();
				for (Attribute attribute : attributes) {
					double value = example.getValue(attribute);
					// Missing values become empty fields; the rest use the example set's string
					// form, so numbers and dates appear as it formats them, quoted where needed.
					cells.add(Double.isNaN(value) ? "" : quote(example.getValueAsString(attribute)));
				}
				writer.write(String.join(",", cells));
				writer.newLine();
			}
		}
	}

	/** Quotes a value that holds the separator, a quote or a line break; quotes in it are doubled. */
	private static String quote(String value) {
		// Example: He said "hi", x becomes "He said ""hi"", x"; a value without a comma, quote or
		// line break is written unchanged.
		if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}
}
