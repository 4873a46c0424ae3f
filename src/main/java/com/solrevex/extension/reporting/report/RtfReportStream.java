/*
 * Writes a report as an RTF document with iText's RtfWriter2. Building the stream reads every
 * layout, font and table setting from the report generator's parameters and opens the output at
 * once through the IO provider. It then writes a footer and a table-of-contents field before the
 * first page break. The append methods and startSection add text, rendered images and tables under
 * headings. Each heading also carries an RtfTOCEntry that the contents field collects.
 * startSection sets the section level that later appends use to choose their heading font. close
 * must be called to finish the RTF output.
 */
package com.solrevex.extension.reporting.report;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.field.RtfPageNumber;
import com.lowagie.text.rtf.field.RtfTOCEntry;
import com.lowagie.text.rtf.field.RtfTableOfContents;
import com.lowagie.text.rtf.headerfooter.RtfHeaderFooter;
import com.lowagie.text.rtf.headerfooter.RtfHeaderFooterGroup;
import com.solrevex.extension.reporting.operator.ReportGenerator;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.report.Renderable;
import com.solrevex.report.ReportException;
import com.solrevex.report.Tableable;
import com.solrevex.tools.Tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class RtfReportStream extends AbstractReportStream {
	
	// fields
	private String outputName;
	private ReportGenerator reportGenerator;
	private boolean controlsDialog;

	// page layout and formatting fields
	private Document document;
	private RtfWriter2 writer;
	/**
	 * The page_size parameter is a position in this array, so its order must match the parameter's
	 * choices. "custom" takes width and height from separate parameters.
	 */
	private String[] availablePageSizes = new String[] { "A4", "Letter", "A6", "A5", "A3", "Legal", "B7", "B6", "B5", "B4", "B3", "custom" };
	private String[] availablePageFormats = new String[] { "portrait", "landscape" };
	
	// font fields
	private Font sectionOneFont;
	private Font sectionTwoFont;
	private Font sectionThreeFont;
	private Font sectionFourFont;
	private Font sectionFiveFont;
	private Font textContentFont;
	/**
	 * Set by startSection and read by every append; it starts at 0, so headings added before any
	 * section use sectionOneFont.
	 */
	private int currentSectionLevel;
	/**
	 * Lists of registered font family names, filled by getAvailableFonts.
	 */
	private String[] standardFonts;
	private String[] systemFonts;
	private String[] directoryFonts;
	
	// page layout fields
	private Rectangle selectedPageSize;
	private int upperMarginValue;
	private int rightMarginValue;
	private int lowerMarginValue;
	private int leftMarginValue;
	
	// table fields
	private int numberOfTableColumns;
	private Color tableRowColorOne;
	private Color tableRowColorTwo;
	private Color tableHeaderColor;
	
	
	// constructor
	public RtfReportStream(String name, ReportIOProvider ioProvider, String outputName, ReportGenerator reportGenerator) throws ReportException {
		super(name, ioProvider);
		this.outputName = outputName;
		this.controlsDialog = false;
		this.reportGenerator = reportGenerator;
		// The output stream is opened here, so outputName and reportGenerator must be assigned
		// before this call.
		prepareReport();
	}

	public void setParameters() throws ReportException {
		try {
			// For example, index 0 gives A4 and index 11 gives custom. An index outside 0–11
			// throws ArrayIndexOutOfBoundsException, which the catch below does not handle.
			String pageSize = availablePageSizes[reportGenerator.getParameterAsInt("page_size")];
			if (pageSize.equals("A4")) {
				selectedPageSize = PageSize.A4;
			} else if (pageSize.equals("Letter")) {
				selectedPageSize = PageSize.LETTER;
			} else if (pageSize.equals("A6")) {
				selectedPageSize = PageSize.A6;
			} else if (pageSize.equals("A5")) {
				selectedPageSize = PageSize.A5;
			} else if (pageSize.equals("A3")) {
				selectedPageSize = PageSize.A3;
			} else if (pageSize.equals("Legal")) {
				selectedPageSize = PageSize.LEGAL;
			} else if (pageSize.equals("B7")) {
				selectedPageSize = PageSize.B7;
			} else if (pageSize.equals("B6")) {
				selectedPageSize = PageSize.B6;
			} else if (pageSize.equals("B5")) {
				selectedPageSize = PageSize.B5;
			} else if (pageSize.equals("B4")) {
				selectedPageSize = PageSize.B4;
			} else if (pageSize.equals("B3")) {
				selectedPageSize = PageSize.B3;
			} else if (pageSize.equals("custom")) {
				// iText rectangle sizes are in points.
				selectedPageSize = new Rectangle(reportGenerator.getParameterAsInt("page_width"), reportGenerator.getParameterAsInt("page_height"));
			}
			if (availablePageFormats[reportGenerator.getParameterAsInt("page_format")].equals("landscape")) {
				// rotate swaps width and height, so A4 at 595×842 points becomes 842×595.
				selectedPageSize = selectedPageSize.rotate();
			}

			upperMarginValue = reportGenerator.getParameterAsInt("top_page_margin");
			rightMarginValue = reportGenerator.getParameterAsInt("right_page_margin");
			lowerMarginValue = reportGenerator.getParameterAsInt("bottom_page_margin");
			leftMarginValue = reportGenerator.getParameterAsInt("left_page_margin");
			
			File fontDirectory = null;
			if (reportGenerator.getParameterAsBoolean("directory_fonts")) {
				fontDirectory = new File(reportGenerator.getParameters().getParameter("font_drectory"));
			}
			// Registration must happen before the FontFactory.getFont calls below, or families
			// from the system or the chosen directory would not be found; the returned list is not
			// used here.
			getAvailableFonts(reportGenerator.getParameterAsBoolean("system_fonts"), fontDirectory);
			
			// Each font is made the same way: the family name, Cp1252 encoding, the embed flag set
			// to true, a size, the style bits combined by getFontStyleValue, and a color.
			sectionOneFont = FontFactory.getFont(reportGenerator.getParameterAsString("section_one_font"), "Cp1252", 
					true, (float) reportGenerator.getParameterAsDouble("section_one_font_size"), 
					getFontStyleValue(reportGenerator.getParameterAsBoolean("section_one_font_style_bold"), 
					reportGenerator.getParameterAsBoolean("section_one_font_style_italic"), 
					reportGenerator.getParameterAsBoolean("section_one_font_style_underline"), 
					reportGenerator.getParameterAsBoolean("section_one_font_style_strikethrough")), 
					reportGenerator.getParameterAsColor("section_one_font_color"));
									
			sectionTwoFont = FontFactory.getFont(reportGenerator.getParameterAsString("section_two_font"), "Cp1252", 
					true, (float) reportGenerator.getParameterAsDouble("section_two_font_size"), 
					getFontStyleValue(reportGenerator.getParameterAsBoolean("section_two_font_style_bold"), 
					reportGenerator.getParameterAsBoolean("section_two_font_style_italic"), 
					reportGenerator.getParameterAsBoolean("section_two_font_style_underline"), 
					reportGenerator.getParameterAsBoolean("section_two_font_style_strikethrough")), 
					reportGenerator.getParameterAsColor("section_two_font_color"));
									
			sectionThreeFont = FontFactory.getFont(reportGenerator.getParameterAsString("section_three_font"), "Cp1252", 
					true, (float) reportGenerator.getParameterAsDouble("section_three_font_size"), 
					getFontStyleValue(reportGenerator.getParameterAsBoolean("section_three_font_style_bold"), 
					reportGenerator.getParameterAsBoolean("section_three_font_style_italic"), 
					reportGenerator.getParameterAsBoolean("section_three_font_style_underline"), 
					reportGenerator.getParameterAsBoolean("section_three_font_style_strikethrough")), 
					reportGenerator.getParameterAsColor("section_three_font_color"));
			
			sectionFourFont = FontFactory.getFont(reportGenerator.getParameterAsString("section_four_font"), "Cp1252", 
					true, (float) reportGenerator.getParameterAsDouble("section_four_font_size"), 
					getFontStyleValue(reportGenerator.getParameterAsBoolean("section_four_font_style_bold"), 
					reportGenerator.getParameterAsBoolean("section_four_font_style_italic"), 
					reportGenerator.getParameterAsBoolean("section_four_font_style_underline"), 
					reportGenerator.getParameterAsBoolean("section_four_font_style_strikethrough")), 
					reportGenerator.getParameterAsColor("section_four_font_color"));
									
			sectionFiveFont = FontFactory.getFont(reportGenerator.getParameterAsString("section_five_font"), "Cp1252", 
					true, (float) reportGenerator.getParameterAsDouble("section_five_font_size"), 
					getFontStyleValue(reportGenerator.getParameterAsBoolean("section_five_font_style_bold"), 
					reportGenerator.getParameterAsBoolean("section_five_font_style_italic"), 
					reportGenerator.getParameterAsBoolean("section_five_font_style_underline"), 
					reportGenerator.getParameterAsBoolean("section_five_font_style_strikethrough")), 
					reportGenerator.getParameterAsColor("section_five_font_color"));

			textContentFont = FontFactory.getFont(reportGenerator.getParameters().getParameter("text_content_font"), "Cp1252", 
					true, (float) reportGenerator.getParameterAsDouble("text_content_font_size"), 
					getFontStyleValue(reportGenerator.getParameterAsBoolean("text_content_font_style_bold"), 
					reportGenerator.getParameterAsBoolean("text_content_font_style_italic"), 
					reportGenerator.getParameterAsBoolean("text_content_font_style_underline"), 
					reportGenerator.getParameterAsBoolean("text_content_font_style_strikethrough")), 
					reportGenerator.getParameterAsColor("text_content_font_color"));
			
			// The most columns one sub-table may hold before createTable splits a table side by
			// side.
			numberOfTableColumns = reportGenerator.getParameterAsInt("table_column_number");
			
			tableRowColorOne = reportGenerator.getParameterAsColor("table_row_color_one");
			tableRowColorTwo = reportGenerator.getParameterAsColor("table_row_color_two");
			tableHeaderColor = reportGenerator.getParameterAsColor("table_header_color");
			
		} catch (UndefinedParameterError e) {
			// Only a missing parameter is converted here; other runtime errors pass through
			// unchanged.
			throw new ReportException(e, e.getMessage());
		}
	}
	
	public void prepareReport() throws ReportException {
		// The constructor sets controlsDialog to false, so the parameters are always loaded here
		// when the stream is built.
		if (!controlsDialog) {
			setParameters();
		}
		
		try {
			document = new Document();

			// With a RepositoryReportIOProvider, an empty outputName writes to the root location
			// itself and any other name creates a blob inside the root folder.
			OutputStream outputStream = getIOProvider().createOutputStream(outputName, "application/rtf");
			writer = RtfWriter2.getInstance(document, outputStream);
			
			writer.getDocumentSettings().setDataCacheStyle(1);
			
			// Page size and margins are applied before open so the first page already uses them;
			// setMargins takes left, right, top, bottom in that order.
			document.setPageSize(selectedPageSize);
			document.setMargins(leftMarginValue, rightMarginValue, upperMarginValue, lowerMarginValue);
			document.open();
			
			addFooter();
			
			Paragraph tocHeader = new Paragraph("Table Of Contents");
			document.add(tocHeader);
			Paragraph toc = new Paragraph();
			// The field shows this text until it is updated in a word processor; the entries then
			// come from the RtfTOCEntry marks added with each heading.
			RtfTableOfContents tableOfContents = new RtfTableOfContents("RIGHT CLICK AND HERE AND SELECT \"UPDATE FIELD\" TO UPDATE.");
			toc.add(tableOfContents);
			document.add(toc);
			
			// Report content starts on the page after the contents.
			document.newPage();
		} catch (Exception e) {
			throw new ReportException(e, "Report failed.");
		}
	}
	
	private void addFooter() {
        RtfHeaderFooterGroup footer = new RtfHeaderFooterGroup();
        footer.setHeaderFooter(new RtfHeaderFooter(new Phrase("")), 0);
        
        Paragraph leftPageNunmber = new Paragraph(new RtfPageNumber());
        leftPageNunmber.setAlignment(Paragraph.ALIGN_LEFT);
        footer.setHeaderFooter(new RtfHeaderFooter(leftPageNunmber), 2);
        document.setFooter(footer);
        
        Paragraph rightPageNunmber = new Paragraph(new RtfPageNumber());
        rightPageNunmber.setAlignment(Paragraph.ALIGN_RIGHT);
        footer.setHeaderFooter(new RtfHeaderFooter(rightPageNunmber), 4);
        document.setFooter(footer);
	}
	
	@Override
	public void append(String name, com.solrevex.report.Readable readable) throws ReportException {
		try {
			// Heading font follows currentSectionLevel; a level outside 0–4 gives a null font.
			Paragraph paragraph = new Paragraph(name, getCurrentSectionFont(currentSectionLevel));
			RtfTOCEntry tocEntry = new RtfTOCEntry(name);
			tocEntry.setFont(textContentFont);
			paragraph.add(tocEntry);
			paragraph.add("\n");
			
			// The readable's toString is taken as the text body.
			String textContent = readable.toString();
			textContent = Tools.transformAllLineSeparators(textContent);
			Phrase text = new Phrase(textContent, textContentFont);
			paragraph.add(text);
			
			document.add(paragraph);
		} catch (Exception e) {
			throw new ReportException(e,  "Failed to append text block: " + name);
		}
	}

	@Override
	public void append(String name, Renderable renderable, int desiredWidth, int desiredHeight) throws ReportException {
		try {
			// Each image starts a new page, and keepTogether holds the title and the image on it.
			document.newPage();
			Paragraph paragraph = new Paragraph(name, getCurrentSectionFont(currentSectionLevel));
			paragraph.setKeepTogether(true);
			RtfTOCEntry tocEntry = new RtfTOCEntry(name);
			tocEntry.setFont(textContentFont);
			paragraph.add(tocEntry);
			paragraph.add(new Phrase("\n"));
			
			// prepareRendering comes before the size queries and render, which may depend on it.
			renderable.prepareRendering();
			int width = renderable.getRenderWidth(desiredWidth);
			int height = renderable.getRenderHeight(desiredHeight);
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = ((Graphics2D) img.getGraphics());
			renderable.render(g2, width, height);
			g2.dispose();
			// The drawing is encoded as PNG bytes because Image.getInstance builds the iText image
			// from encoded data.
			ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
			ImageIO.write(img, "png", imageOutput);
			Image image = Image.getInstance(imageOutput.toByteArray());
			image.setAlignment(Image.ALIGN_CENTER);
			image.setSpacingAfter(10f);
			image.setSpacingBefore(10f);
			
			// scale the image to fit the page with some margin, never enlarging it beyond 100%
			Float availabePageWidth = selectedPageSize.getHeight() - (getCurrentSectionFont(currentSectionLevel).getSize() + 20);
			int percentW = (int) (100 * (selectedPageSize.getWidth() - 100) / image.getWidth());
			int percentH = (int) (100 * (availabePageWidth - 100) / image.getHeight());
			percentW = Math.min(percentW, 100);
			percentH = Math.min(percentH, 100);
			int percent = Math.min(percentW, percentH);
			image.scalePercent(percent, percent);
			
			paragraph.add(image);
			document.add(paragraph);
		} catch (DocumentException e) {
			throw new ReportException(e, "Failed to append image: " + name);
		} catch (IOException e) {
			throw new ReportException(e, "Failed to append image: " + name);
		}
	}

	@Override
	public void append(String name, Tableable tableable) throws ReportException {
		try {
			Paragraph paragraph = new Paragraph(name, getCurrentSectionFont(currentSectionLevel));
			RtfTOCEntry tocEntry = new RtfTOCEntry(name);
			tocEntry.setFont(textContentFont);
			paragraph.add(tocEntry);
			// A table wider than numberOfTableColumns comes back as several sub-tables, which are
			// added one after another.
			Table[] tables = createTable(tableable, name, numberOfTableColumns);
			
			for (int i = 0; i < tables.length; i++) {
				paragraph.add(tables[i]);
			}
			
			document.add(paragraph);
		} catch (Exception e) {
			throw new ReportException(e, "Failed to append table: " + name);
		}
	}

	@Override
	public void addPageBreak() {
		document.newPage();
	}

	@Override
	public void close() {
		// Closing the document completes the RTF output.
		if (document != null) {
			document.close();
		}
	}
	
	@Override
	public void startSection(String sectionName, int sectionLevel) throws ReportException {
		try {
			// Only later appends use this level; the section heading itself uses a bold copy of
			// the text font, not a section font.
			currentSectionLevel = sectionLevel;
			Font tocChapterFont = new Font(textContentFont);
			tocChapterFont.setStyle(Font.BOLD);
			Paragraph section = new Paragraph(sectionName, tocChapterFont);
			RtfTOCEntry tocEntry = new RtfTOCEntry(sectionName);
			tocEntry.setFont(textContentFont);
			section.add(tocEntry);
			document.add(section);
		} catch (Exception e) {
			throw new ReportException(e, "Failed to create section: " + sectionName);
		}
	}
	
	/**
	 * Registers fonts from the given directory (subdirectories included) and/or the system font
	 * folders with FontFactory. It returns the family list for the widest source asked for:
	 * system, then directory, then the standard families.
	 */
	private String[] getAvailableFonts(boolean searchSystem, File directory) {
		// The standard list is taken only once, before any registration made by this method.
		if (standardFonts == null) {
			standardFonts = getFontFactoryFonts();
			if (searchSystem || directory != null) {
				removePossibleNonStandardFonts();
			}
		}
	
		if (directory != null) {
			FontFactory.registerDirectory(directory.getAbsolutePath(), true);
			directoryFonts = getFontFactoryFonts();
			// When only a directory is asked for, its list is the result.
			if (!searchSystem) return directoryFonts;
		}
		
		if (searchSystem) {
			FontFactory.registerDirectories();
			systemFonts = getFontFactoryFonts();
			return systemFonts;
		}
		
		return standardFonts;
	}
	
	/**
	 * Copies FontFactory's registered family names into an array.
	 */
	private String[] getFontFactoryFonts() {
		return (String[]) FontFactory.getRegisteredFamilies().toArray(new String[0]);
	}
	
	/**
	 * Keeps in standardFonts only the families not listed in systemFonts or directoryFonts,
	 * skipping a list that is still null.
	 */
	private void removePossibleNonStandardFonts() {
		if (standardFonts != null) {
			List<String> standardFontList = Arrays.asList(standardFonts);

			if (systemFonts != null) {
				List<String> systemFontList = Arrays.asList(systemFonts);
				standardFontList.removeAll(systemFontList);
			}

			if (directoryFonts != null) {
				List<String> directoryFontList = Arrays.asList(directoryFonts);
				standardFontList.removeAll(directoryFontList);
			}

			standardFonts = standardFontList.toArray(new String[0]);
		}
	}
	
	/**
	 * All selected styles are combined, so underline plus strikethrough gives UNDERLINE |
	 * STRIKETHRU.
	 */
	private int getFontStyleValue(boolean bold, boolean italic, boolean underline, boolean strikethrough) {
		// Font.NORMAL is the empty base, and each flag is OR-ed in, so the order of the checks
		// does not change the result.
		int fontStyle = Font.NORMAL;
		
		if(strikethrough) {
			fontStyle |= Font.STRIKETHRU;
		}
		
		if (underline) {
			fontStyle |= Font.UNDERLINE;
		}
		
		if (italic) {
			fontStyle |= Font.ITALIC;
		}
		
		if (bold) {
			fontStyle |= Font.BOLD;
		}
		
		return fontStyle;
	}
	
	
	/**
	 * Section levels 0–4 map to the five section fonts; any other level returns null.
	 */
	private Font getCurrentSectionFont(int sectionLevel) {
		switch (sectionLevel) {
		case 0: return sectionOneFont;
		case 1: return sectionTwoFont;
		case 2: return sectionThreeFont;
		case 3: return sectionFourFont;
		case 4: return sectionFiveFont;
		default: return null;
		}
	}
	
	/**
	 * Splits the tableable into sub-tables of at most columnPageCount columns. For example, 12
	 * columns with a limit of 5 give ceil(12/5)=3 tables covering columns 1–5, 6–10 and 11–12; the
	 * last is built 5−(15−12)=2 columns wide.
	 */
	private Table[] createTable(Tableable tableable, String name, int columnPageCount) throws ReportException {
		Table[] tables = null;
		try {
			tableable.prepareReporting();
			int numberOfRows = tableable.getRowNumber();
			int numberOfColumns = tableable.getColumnNumber();
			int numberOfSubTables;
			if (numberOfColumns > columnPageCount) {
				numberOfSubTables = (int) Math.ceil((double) numberOfColumns / columnPageCount);
			} else {
				numberOfSubTables = 1;
				// A table that fits is built at its own width, so 3 columns with a limit of 5 give
				// one 3-column table.
				columnPageCount = numberOfColumns;
			}
			tables = new Table[numberOfSubTables];
			int currentColumnPosition = 0;
			
			for (int s = 0; s < numberOfSubTables; s++) {
				Table subTable = new Table(columnPageCount);
				int currentLastColumnPosition = currentColumnPosition + columnPageCount;
				if (currentLastColumnPosition > numberOfColumns) {
					subTable = new Table(columnPageCount - (currentLastColumnPosition - numberOfColumns));
					currentLastColumnPosition = numberOfColumns;
				}
				
				subTable.setWidth(100);
				Font tableHeaderFont = new Font(textContentFont.getBaseFont(), textContentFont.getSize(), Font.BOLD,  textContentFont.getColor());
				Font tableCellFont = textContentFont;
				// The title cell spans every column of its sub-table and names the column range,
				// such as "columns 11-12".
				Cell cell = new Cell(new Phrase(name + " (columns " + (currentColumnPosition +1) + "-" + currentLastColumnPosition + ")", tableHeaderFont));
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setLeading(30);
				cell.setColspan(subTable.getColumns()); 
				cell.setBackgroundColor(tableHeaderColor);
				subTable.addCell(cell);
				
				// Column names are shown only when the first column has a name. The name row is
				// added while handling row 0, so a table with no rows gets no name row.
				boolean isTableNamed = tableable.getColumnName(0) != null;
				
				for (int y = 0; y < numberOfRows; y++) {
					if (y == 0 && isTableNamed) {
						for (int x = currentColumnPosition; x < currentLastColumnPosition; x++) {
							Cell columnName = new Cell(new Paragraph(tableable.getColumnName(x), tableHeaderFont));
							columnName.setBackgroundColor(tableHeaderColor);
							subTable.addCell(columnName);
						}
						// endHeaders marks the title and name rows as header rows, which iText
						// repeats when the table breaks across pages.
						subTable.endHeaders();
					}
					for (int x = currentColumnPosition; x < currentLastColumnPosition; x++) {
						Cell currentCell = new Cell(new Paragraph(tableable.getCell(y, x), tableCellFont));
						// Rows alternate colors: row 0 and every even row use tableRowColorTwo,
						// and odd rows use tableRowColorOne.
						if (y % 2 == 0) {
							currentCell.setBackgroundColor(tableRowColorTwo);
						} else {
							currentCell.setBackgroundColor(tableRowColorOne);
						}
						subTable.addCell(currentCell);
					}
				}
				tables[s] = subTable;
				// Moving forward by the full limit takes the next sub-table past the columns just
				// written.
				currentColumnPosition = currentColumnPosition + columnPageCount;
			}
			// finishReporting is called once, after every sub-table has been read.
			tableable.finishReporting();
		} catch (BadElementException e) {
			throw new ReportException(e, "Report failed");
		}
		return tables;
	}
}
