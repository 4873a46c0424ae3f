// Stand-in for the SolreVex Studio core: creates data rows, empty or parsed from strings.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;
import com.solrevex.tools.Ontology;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class DataRowFactory {

	public static final int TYPE_DOUBLE_ARRAY = 0;
	public static final int TYPE_DOUBLE_SPARSE_ARRAY = 1;

	public static final String[] TYPE_NAMES = { "double_array", "double_sparse_array" };

	private final int type;

	private final char decimalPointCharacter;

	public DataRowFactory(int type, char decimalPointCharacter) {
		this.type = type;
		this.decimalPointCharacter = decimalPointCharacter;
	}

	/** A row of the given number of columns, all missing (sparse rows read 0). */
	public DataRow create(int size) {
		if (type == TYPE_DOUBLE_SPARSE_ARRAY) {
			return new DoubleSparseArrayDataRow(size);
		}
		double[] data = new double[size];
		Arrays.fill(data, Double.NaN);
		return new DoubleArrayDataRow(data);
	}

	/** A row holding the strings parsed by the attributes' types; nominal values are mapped, null or "?" is missing. */
	public DataRow create(String[] strings, Attribute[] attributes) {
		int size = 0;
		for (Attribute attribute : attributes) {
			size = Math.max(size, attribute.getTableIndex() + 1);
		}
		DataRow row = create(Math.max(size, attributes.length));
		for (int i = 0; i < attributes.length && i < strings.length; i++) {
			Attribute attribute = attributes[i];
			if (attribute.getTableIndex() < 0) {
				attribute.setTableIndex(i);
			}
			attribute.setValue(row, parse(strings[i], attribute));
		}
		return row;
	}

	private double parse(String text, Attribute attribute) {
		if (text == null || "?".equals(text.trim())) {
			return Double.NaN;
		}
		if (attribute.isNominal()) {
			return attribute.getMapping().mapString(text.trim());
		}
		String value = text.trim();
		if (attribute.isDateTime()) {
			for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss" }) {
				try {
					return new SimpleDateFormat(pattern).parse(value).getTime();
				} catch (ParseException e) {
					// try the next pattern
				}
			}
			return Double.NaN;
		}
		if (decimalPointCharacter != '.') {
			value = value.replace(decimalPointCharacter, '.');
		}
		try {
			double number = Double.parseDouble(value);
			return attribute.getValueType() == Ontology.INTEGER ? Math.round(number) : number;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
