/*
 * Turns the tables in a PDF, loaded from a local file or a URL, into string grids, one String[][]
 * per table with the row as the first index. decideAndExtract loads the document, walks its pages
 * through a tabula ObjectExtractor, and asks a spreadsheet extractor whether each page is tabular.
 * Tabular pages are read by the spreadsheet algorithm only. Other pages are read first by region
 * detection plus the basic algorithm, then also by the spreadsheet algorithm. Each found Table is
 * flattened by tableToArrayOfRows and kept only if it has at least one row, and the detection
 * settings stay fixed in detectionAlgorithm from construction on.
 */
package com.solrevex.extension.pdftableextraction.operator;

import com.solrevex.tools.LogService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;

import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.PageIterator;
import technology.tabula.Rectangle;
import technology.tabula.RectangularTextContainer;
import technology.tabula.Table;
import technology.tabula.extractors.BasicExtractionAlgorithm;

public class PdfDataTableExtractor {
	
	/**
	 * Handed to the spreadsheet extractor before its isTabular and extract calls; defaults to 0.65
	 * and must be changed through the setter before decideAndExtract runs to take effect.
	 */
	private float MAGIC_HEURISTIC_NUMBER = 0.65f;
	private static Logger LOGGER = LogService.getRoot();
	/**
	 * Region detector used by detectAndExtractTables; configured once by the constructor and read
	 * back by toString.
	 */
	ExtendedNurminenDetectionAlgorithm detectionAlgorithm;
	
	public PdfDataTableExtractor() {
		// Uses the detector's own default settings.
		this.detectionAlgorithm = new ExtendedNurminenDetectionAlgorithm();
	}
	
	public PdfDataTableExtractor(int GRAYSCALE_INTENSITY_THRESHOLD, 
			int HORIZONTAL_EDGE_WIDTH_MINIMUM,
			int VERTICAL_EDGE_HEIGHT_MINIMUM, 
			int CELL_CORNER_DISTANCE_MAXIMUM,
			float POINT_SNAP_DISTANCE_THRESHOLD, 
			float TABLE_PADDING_AMOUNT,
			int REQUIRED_TEXT_LINES_FOR_EDGE, 
			int REQUIRED_CELLS_FOR_TABLE,
			float IDENTICAL_TABLE_OVERLAP_RATIO) {
		// Forwards the nine detection settings to the detector in the same order; no range checks
		// are made here.
		this.detectionAlgorithm = new ExtendedNurminenDetectionAlgorithm(GRAYSCALE_INTENSITY_THRESHOLD, 
				HORIZONTAL_EDGE_WIDTH_MINIMUM, 
				VERTICAL_EDGE_HEIGHT_MINIMUM, 
				CELL_CORNER_DISTANCE_MAXIMUM,
				POINT_SNAP_DISTANCE_THRESHOLD, 
				TABLE_PADDING_AMOUNT, 
				REQUIRED_TEXT_LINES_FOR_EDGE, 
				REQUIRED_CELLS_FOR_TABLE,
				IDENTICAL_TABLE_OVERLAP_RATIO);			
	}
	
	private enum ExtractionMethod {
		BASIC, SPREADSHEET, DECIDE
	}
	
	/**
	 * Returns every non-empty table from every page in page order. parameterType selects the
	 * source: SOURCE_TYPE_FILE reads path as a file, SOURCE_TYPE_URL opens it as a URL, 2 picks by
	 * prefix, and any other value leaves the document null, so an empty list is returned.
	 */
	public List<String[][]> decideAndExtract(String path, int parameterType) throws Exception {
		List<String[][]> listOfTables = new ArrayList<String[][]>();
		PDDocument pdfDocument = null;
		try {
			if(parameterType == PdfToExampleSetOperator.SOURCE_TYPE_FILE)
				pdfDocument = Loader.loadPDF(new File(path));
			else if(parameterType == PdfToExampleSetOperator.SOURCE_TYPE_URL)
				pdfDocument = loadFromUrl(path);
			else if(parameterType == 2) {
				// With value 2, a path whose trimmed form starts with http, www or ftp is opened
				// as a URL; anything else is treated as a file path.
				if(path.trim().startsWith("http") || path.trim().startsWith("https") || path.trim().startsWith("www") || 
						path.trim().startsWith("ftp"))
					pdfDocument = loadFromUrl(path);
				else
					pdfDocument = Loader.loadPDF(new File(path));
			}
		} catch (MalformedURLException mURLException) {
			// A malformed URL is rethrown unchanged so the caller can map it to its own message;
			// other IOExceptions propagate through the throws clause.
			throw mURLException;
		}
		
		ObjectExtractor objectExtractor = null;
		if(pdfDocument != null) {			
			try {
				objectExtractor = new ObjectExtractor(pdfDocument);
				PageIterator pages = objectExtractor.extract();
				ExtendedSpreadsheetExtractionAlgorithm spreadsheetExtractor = new ExtendedSpreadsheetExtractionAlgorithm();
				// Set once before the loop so every page is classified and extracted with the same
				// heuristic value.
				spreadsheetExtractor.setMAGIC_HEURISTIC_NUMBER(MAGIC_HEURISTIC_NUMBER);
				List<Table> tables = new ArrayList<Table>();
				ExtractionMethod effectiveMethod = null;
				while (pages.hasNext()) {
					Page page = pages.next();
					// Example: a page for which isTabular returns false adds the basic-algorithm
					// tables first and then the spreadsheet tables; a tabular page adds only the
					// spreadsheet tables.
					effectiveMethod = (spreadsheetExtractor.isTabular(page)) ? ExtractionMethod.SPREADSHEET
							: ExtractionMethod.BASIC;
					switch (effectiveMethod) {
					case BASIC:
						tables = this.detectAndExtractTables(page);
						for(Table table : tables) {
							String[][] extractedTable = this.tableToArrayOfRows(table);
							// Tables with zero rows are dropped, so callers can read index 0 of
							// any returned grid.
							if (extractedTable.length > 0)
								listOfTables.add(extractedTable);
						}
						// falls through: spreadsheet extraction also runs on non-tabular pages
					case SPREADSHEET:
						tables = this.extractTablesSpreadsheet(spreadsheetExtractor, page);
						for(Table table : tables) {
							String[][] extractedTable = this.tableToArrayOfRows(table);
							if (extractedTable.length > 0)
								listOfTables.add(extractedTable);
						}
						break;
					default:
						break;
					}
				}
			}
			catch (RuntimeException e) {
				throw e;
			} finally {
				// Runs even when a page throws partway through the loop.
				if (objectExtractor != null)
					objectExtractor.close();
			}
		}
		return listOfTables;
	}
	
	private static PDDocument loadFromUrl(String path) throws IOException {
		// The whole response is buffered in memory before parsing, and try-with-resources closes
		// the stream once loading finishes or fails.
		try (InputStream in = new URL(path).openStream()) {
			return Loader.loadPDF(new RandomAccessReadBuffer(in));
		}
	}

	public List<Table> extractTablesSpreadsheet(ExtendedSpreadsheetExtractionAlgorithm spreadsheetExtractor,	Page page) {
		return spreadsheetExtractor.extract(page);
	}

	/**
	 * Asks the detector for candidate rectangles, crops the page to each with getArea, and runs
	 * the basic algorithm on the crop; results are concatenated, so no rectangles gives an empty
	 * list.
	 */
	public List<Table> detectAndExtractTables(Page page) {
		BasicExtractionAlgorithm bea = new BasicExtractionAlgorithm();
		List<Rectangle> guesses = detectionAlgorithm.detect(page);
		List<Table> listOfTablesInPage = new ArrayList<Table>();
		for (Rectangle guessRect: guesses) {
			Page guess = page.getArea(guessRect);
			listOfTablesInPage.addAll(bea.extract(guess));
		}
		return listOfTablesInPage;
	}

	/**
	 * Loads the file anew on each call and returns the page with the given number as tabula counts
	 * it; the extractor is closed before the method returns.
	 */
	public Page getPage(String path, int pageNumber) throws IOException {
		ObjectExtractor oe = null;
		try {
			PDDocument document = Loader.loadPDF(new File(path));
			oe = new ObjectExtractor(document);
			return oe.extract(pageNumber);
		} finally {
			if (oe != null) {
				oe.close();
			}
		}
	}

	/**
	 * Same loading and closing as getPage, but collects every page in order into a list before the
	 * extractor is closed.
	 */
	public List<Page> getAllPages(String path) throws IOException {
		ObjectExtractor oe = null;
		try {
			PDDocument document = Loader.loadPDF(new File(path));
			oe = new ObjectExtractor(document);
			PageIterator pageIterator = oe.extract();
			List<Page> listOfPages = new ArrayList<Page>();
			while(pageIterator.hasNext()) {
				listOfPages.add(pageIterator.next());
			}
			return listOfPages;			
		} finally {
			if (oe != null) {
				oe.close();
			}
		}
	}

	/**
	 * Sizes the grid by the widest row so ragged tables fit, leaving cells past the end of a
	 * shorter row null. Example: rows of 3 and 2 cells give a 2x3 array whose [1][2] is null. A
	 * table with no rows gives a zero-length array.
	 */
	public String[][] tableToArrayOfRows(Table table) {
		List<List<RectangularTextContainer>> tableRows = table.getRows();
		int maxColCount = 0;
		for(int i = 0; i < tableRows.size(); i++) {
			List<RectangularTextContainer> row = tableRows.get(i);
			if(maxColCount < row.size()) {
				maxColCount = row.size();
			}
		}
		String[][] rv = new String[tableRows.size()][maxColCount];
		for(int i = 0; i < tableRows.size(); i++) {
			List<RectangularTextContainer> row = tableRows.get(i);

			for(int j = 0; j < row.size(); j++) {						
				// Text is read through getCell by row and column index rather than from the row
				// list entries.
				rv[i][j] = table.getCell(i, j).getText(); 
			}			
		}
		return rv;
	}
	
	/**
	 * Logs every cell at INFO and takes the column count from the first row, so the array must
	 * have at least one row.
	 */
	public void prettyPrintTable(String[][] extractedTable) {
	      int rows = extractedTable.length;
	      int col = extractedTable[0].length;
	      for(int rowIndex = 0; rowIndex < rows; rowIndex++) {
	         for(int columnIndex = 0; columnIndex < col; columnIndex++) {
	        	LOGGER.log(Level.INFO, " Element at [" + rowIndex + "][" + columnIndex + "] = " + extractedTable[rowIndex][columnIndex]);
	         }
	         LOGGER.log(Level.INFO, "\n");
	      }
	}

	public float getMAGIC_HEURISTIC_NUMBER() {
		return MAGIC_HEURISTIC_NUMBER;
	}

	public void setMAGIC_HEURISTIC_NUMBER(float mAGIC_HEURISTIC_NUMBER) {
		MAGIC_HEURISTIC_NUMBER = mAGIC_HEURISTIC_NUMBER;
	}

	@Override
	public String toString() {
		// Reports the nine detector settings followed by the heuristic number, read from the live
		// objects at call time.
		return "PDFDataTableExtractor.toString:\n" + "GRAYSCALE_INTENSITY_THRESHOLD: "
				+ this.detectionAlgorithm.getGRAYSCALE_INTENSITY_THRESHOLD() + "HORIZONTAL_EDGE_WIDTH_MINIMUM: "
				+ this.detectionAlgorithm.getHORIZONTAL_EDGE_WIDTH_MINIMUM() + "VERTICAL_EDGE_HEIGHT_MINIMUM: "
				+ this.detectionAlgorithm.getVERTICAL_EDGE_HEIGHT_MINIMUM() + "CELL_CORNER_DISTANCE_MAXIMUM: "
				+ this.detectionAlgorithm.getCELL_CORNER_DISTANCE_MAXIMUM() + "POINT_SNAP_DISTANCE_THRESHOLD: "
				+ this.detectionAlgorithm.getPOINT_SNAP_DISTANCE_THRESHOLD() + "TABLE_PADDING_AMOUNT: "
				+ this.detectionAlgorithm.getTABLE_PADDING_AMOUNT() + "REQUIRED_TEXT_LINES_FOR_EDGE: "
				+ this.detectionAlgorithm.getREQUIRED_TEXT_LINES_FOR_EDGE() + "REQUIRED_CELLS_FOR_TABLE: "
				+ this.detectionAlgorithm.getREQUIRED_CELLS_FOR_TABLE() + "IDENTICAL_TABLE_OVERLAP_RATIO: "
				+ this.detectionAlgorithm.getIDENTICAL_TABLE_OVERLAP_RATIO() + "MAGIC_HEURISTIC_NUMBER: "
				+ this.MAGIC_HEURISTIC_NUMBER;
	}

}
