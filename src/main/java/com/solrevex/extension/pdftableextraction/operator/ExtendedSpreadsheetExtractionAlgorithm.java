package com.solrevex.extension.pdftableextraction.operator;

import java.util.List;

import technology.tabula.Page;
import technology.tabula.Table;
import technology.tabula.Utils;
import technology.tabula.extractors.BasicExtractionAlgorithm;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

/**
 * tabula's spreadsheet (lattice) extraction whose tabular-page test uses a settable ratio instead
 * of the fixed 0.65.
 */
public class ExtendedSpreadsheetExtractionAlgorithm extends SpreadsheetExtractionAlgorithm {

	private float MAGIC_HEURISTIC_NUMBER = 0.65f;

	public void setMAGIC_HEURISTIC_NUMBER(float magicHeuristicNumber) {
		MAGIC_HEURISTIC_NUMBER = magicHeuristicNumber;
	}

	/**
	 * A page is tabular when the rows and columns found from its ruling lines and those found
	 * from its text alone agree: their mean ratio lies strictly between the heuristic number and
	 * its inverse. A page without text, ruled cells or text table is not tabular.
	 */
	@Override
	public boolean isTabular(Page page) {
		if (page.getText().isEmpty()) {
			return false;
		}
		Page minimalRegion = page.getArea(Utils.bounds(page.getText()));
		List<? extends Table> tables = new SpreadsheetExtractionAlgorithm().extract(minimalRegion);
		if (tables.isEmpty()) {
			return false;
		}
		int rowsDefinedByLines = tables.get(0).getRowCount();
		int colsDefinedByLines = tables.get(0).getColCount();
		tables = new BasicExtractionAlgorithm().extract(minimalRegion);
		if (tables.isEmpty()) {
			return false;
		}
		int rowsDefinedWithoutLines = tables.get(0).getRowCount();
		int colsDefinedWithoutLines = tables.get(0).getColCount();
		float ratio = (((float) colsDefinedByLines / colsDefinedWithoutLines)
				+ ((float) rowsDefinedByLines / rowsDefinedWithoutLines)) / 2.0f;
		return ratio > MAGIC_HEURISTIC_NUMBER && ratio < (1 / MAGIC_HEURISTIC_NUMBER);
	}
}
