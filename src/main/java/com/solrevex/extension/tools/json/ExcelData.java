/*
 * Holds one JSON object describing a block of spreadsheet cells, filled by Jackson from its keys,
 * and skips any key that has no matching property. Scalar details such as the address, counts,
 * indexes and hidden flags are all kept as strings, and each per-cell array is kept as a list of
 * lists of strings. The three keys starting with "@odata." cannot be Java names, so they reach
 * their fields only through the annotated accessor pairs. Nothing is checked or derived after
 * binding, and a key absent from the JSON leaves its field null.
 */
package com.solrevex.extension.tools.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * ExcelData is a class to parse a json string containing information about
 * data from Excel sheets
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExcelData {
	public String odataContext;
	public String odataType;
	public String odataId;
	public String address;
	public String addressLocal;
	/**
	 * Counts are strings, so under Jackson's default coercion a JSON number such as 12 is stored
	 * as the text "12". Callers must parse it themselves, and an absent count gives null rather
	 * than 0.
	 */
	public String cellCount;
	public String columnCount;
	/**
	 * A JSON true or false arrives here as the text "true" or "false", so tests must compare
	 * strings rather than use the value as a boolean.
	 */
	public String columnHidden;
	public String columnIndex;
	/**
	 * Each per-cell grid is an array of arrays: for JSON [["a","b"],["c","d"]], get(1).get(0) is
	 * "c". Numbers and booleans inside are coerced to text, while a JSON null element stays null,
	 * so cell reads should allow for it.
	 */
	public List<List<String>> formulas;
	public List<List<String>> formulasLocal;
	public List<List<String>> formulasR1C1;
	public String hidden;
	public List<List<String>> numberFormat;
	public String rowCount;
	public String rowHidden;
	public String rowIndex;
	public List<List<String>> text;
	public List<List<String>> values;
	public List<List<String>> valueTypes;


	@JsonProperty("@odata.context")
	public String getOdataContext() {
		return odataContext;
	}

	@JsonProperty("@odata.context")
	public void setOdataContext(final String odata) {
		this.odataContext = odata;
	}

	@JsonProperty("@odata.type")
	public String getOdataType() {
		return odataType;
	}

	@JsonProperty("@odata.type")
	public void setOdataType(final String odata) {
		this.odataType = odata;
	}

	@JsonProperty("@odata.id")
	public String getOdataId() {
		return odataId;
	}

	@JsonProperty("@odata.id")
	public void setOdataId(final String odata) {
		this.odataId = odata;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(final String address) {
		this.address = address;
	}

	public String getAddressLocal() {
		return addressLocal;
	}

	public void setAddressLocal(final String addressLocal) {
		this.addressLocal = addressLocal;
	}

	public String getCellCount() {
		return cellCount;
	}

	public void setCellCount(final String cellCount) {
		this.cellCount = cellCount;
	}

	public String getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(final String columnCount) {
		this.columnCount = columnCount;
	}

	public String getColumnHidden() {
		return columnHidden;
	}

	public void setColumnHidden(final String columnHidden) {
		this.columnHidden = columnHidden;
	}

	public String getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(final String columnIndex) {
		this.columnIndex = columnIndex;
	}

	public List<List<String>> getFormulas() {
		return formulas;
	}

	public void setFormulas(final List<List<String>> formulas) {
		this.formulas = formulas;
	}

	public List<List<String>> getFormulasLocal() {
		return formulasLocal;
	}

	public void setFormulasLocal(final List<List<String>> formulasLocal) {
		this.formulasLocal = formulasLocal;
	}

	public List<List<String>> getFormulasR1C1() {
		return formulasR1C1;
	}

	public void setFormulasR1C1(final List<List<String>> formulasR1C1) {
		this.formulasR1C1 = formulasR1C1;
	}

	public String getHidden() {
		return hidden;
	}

	public void setHidden(final String hidden) {
		this.hidden = hidden;
	}

	public List<List<String>> getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(final List<List<String>> numberFormat) {
		this.numberFormat = numberFormat;
	}

	public String getRowCount() {
		return rowCount;
	}

	public void setRowCount(final String rowCount) {
		this.rowCount = rowCount;
	}

	public String getRowHidden() {
		return rowHidden;
	}

	public void setRowHidden(final String rowHidden) {
		this.rowHidden = rowHidden;
	}

	public String getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(final String rowIndex) {
		this.rowIndex = rowIndex;
	}

	public List<List<String>> getText() {
		return text;
	}

	public void setText(final List<List<String>> text) {
		this.text = text;
	}

	public List<List<String>> getValues() {
		return values;
	}

	public void setValues(final List<List<String>> values) {
		this.values = values;
	}

	public List<List<String>> getValueTypes() {
		return valueTypes;
	}

	public void setValueTypes(final List<List<String>> valueTypes) {
		this.valueTypes = valueTypes;
	}
}
