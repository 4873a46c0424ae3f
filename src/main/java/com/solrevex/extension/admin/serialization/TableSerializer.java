package com.solrevex.extension.admin.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.admin.AssertUtility;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.RestUtility;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a table as the JSON that the RTSA web services take and give: {@code {"data":[{"label":value,...},...]}}.
 */
public final class TableSerializer {

	private TableSerializer() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Writes each row as an object of its column labels; numeric cells as numbers, other cells as text, missing ones as
	 * null.
	 */
	public static void writeJSON(Table table, OutputStream out) throws IOException, AdminToolsException {
		AssertUtility.notNull(table, "'table' cannot be null");
		AssertUtility.notNull(out, "'out' cannot be null");
		try (JsonGenerator json = RestUtility.getMapper().getFactory().createGenerator(out)) {
			json.writeStartObject();
			json.writeArrayFieldStart("data");
			for (int row = 0; row < table.height(); row++) {
				json.writeStartObject();
				for (int c = 0; c < table.width(); c++) {
					Column column = table.column(c);
					json.writeFieldName(table.label(c));
					if (column.type().category() == Column.Category.NUMERIC) {
						double value = column.getNumeric(row);
						if (Double.isNaN(value)) {
							json.writeNull();
						} else {
							json.writeNumber(value);
						}
					} else {
						Object value = column.getObject(row);
						if (value == null) {
							json.writeNull();
						} else {
							json.writeString(value.toString());
						}
					}
				}
				json.writeEndObject();
			}
			json.writeEndArray();
			json.writeEndObject();
		}
	}
}
