/*
 * Builds a PDF report in two passes. The constructor reads the generator parameters and opens a
 * report Document whose PdfWriter writes into an in-memory buffer, with a ReportPostProduction
 * page event chosen by the template type. startSection and the three append methods add headings,
 * text, rendered images and column-split tables to that document, and record each title as a
 * TocEntry with the current page number. close finishes the buffer and lays out a table of
 * contents twice: once to count its pages, once into the output stream from the IO provider. It
 * then imports every buffered page after the table of contents and attaches nested bookmarks, and
 * it is the only method that writes to that output stream.
 */
package com.solrevex.extension.reporting.report;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.ImgTemplate;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;
import com.solrevex.extension.reporting.gui.report.ReportPostProduction;
import com.solrevex.extension.reporting.operator.ReportGenerator;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.UserError;
import com.solrevex.report.Renderable;
import com.solrevex.report.ReportException;
import com.solrevex.report.Tableable;
import com.solrevex.tools.Tools;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

public class PdfReportStream extends AbstractReportStream {

    /**
     * Immutable record of one table-of-contents line: its text, the section level active when it
     * was recorded, the first-pass page number and one of the three type constants, which
     * buildTocComponents uses to choose bold or indented layout.
     */
    private static class TocEntry {

        /** Entry is an extra title of a report component. */
        public static final int COMPONENT = 0;
        /** Entry is a section name. */
        public static final int SECTION = 1;
        /** Entry is a subcomponent, e.g. a further sub table of a table. */
        public static final int SUB_COMPONENT = 2;

        private final String sectionName;
        private final int sectionLevel;
        /**
         * One-based page number from reportWriter at recording time; it counts report pages only,
         * so the table-of-contents page count is added to it later.
         */
        private final int page;
        private final int type;

        public TocEntry(String sectionName, int sectionLevel, int page, int type) {
            this.sectionName = sectionName;
            this.sectionLevel = sectionLevel;
            this.page = page;
            this.type = type;
        }

        public String getSectionName() {
            return sectionName;
        }
        public int getSectionLevel() {
            return sectionLevel;
        }
        public int getPage() {
            return page;
        }
        public int getType() {
            return type;
        }
    }

    /**
     * Index list for the "page_size" parameter: its integer selects an entry here, which
     * setParameters maps to an iText PageSize rectangle, or for "custom" to the width and height
     * parameters.
     */
    private static final String[] AVAILABLE_PAGE_SIZES = new String[] { "A4", "Letter", "A6", "A5", "A3", "Legal", "B7",
        "B6", "B5", "B4", "B3", "custom" };
    /**
     * Index list for "page_format"; only the "landscape" entry rotates the page.
     */
    private static final String[] AVAILABLE_PAGE_FORMATS = new String[] { "portrait", "landscape" };
    /**
     * Always false here, so prepareReport always reads parameters through setParameters.
     */
    private final boolean controlsDialog;
    private final ReportGenerator reportGenerator;

    /**
     * Labels such as "columns 1-10" from the last createTable call, parallel by index to the
     * tables it returned.
     */
    private String[] tableDescription;
    /**
     * Entries in the order components were added; close relies on this order when it nests
     * bookmarks.
     */
    private LinkedList<TocEntry> tocEntries;

    /**
     * First-pass document; its writer sends all content to tempBufferOutputStream, not to the
     * final output.
     */
    private Document reportDocument;
    /**
     * Final output document: table-of-contents pages first, then the imported report pages,
     * written to tocOutputStream.
     */
    private Document tocDocument;
    private PdfWriter reportWriter;
    private PdfWriter tocWriter;
    /**
     * Kept so that failure paths can close the stream obtained from the IO provider.
     */
    private OutputStream tocOutputStream;

    /**
     * Level of the most recent startSection call; the title font of each appended component is
     * chosen from it.
     */
    private int currentSectionLevel;
    /**
     * Latest bookmark per section level, used by buildOutline to find parents.
     */
    private final PdfOutline[] previousOutlines;
    private Font sectionOneFont;
    private Font sectionTwoFont;
    private Font sectionThreeFont;
    private Font sectionFourFont;
    private Font sectionFiveFont;
    private Font textContentFont;

    private String[] standardFonts;
    private String[] systemFonts;
    private String[] directoryFonts;
    private ReportPostProduction reportPostProduction;
    private Rectangle selectedPageSize;
    private boolean landscape;
    /**
     * Margins in points; lowerMarginValue is raised by 17 in prepareReport, and that raised value
     * is reused for the table of contents and for image layout.
     */
    private int upperMarginValue;
    private int rightMarginValue;
    private int lowerMarginValue;
    private int leftMarginValue;

    private int numberOfTableColumns;
    private Color tableRowColorOne;
    private Color tableRowColorTwo;
    private Color tableHeaderColor;

    /**
     * 1 selects a PDF template, 2 an image template, any other value no template; see
     * getReportPostProduction.
     */
    private int templateType;
    /**
     * Image read from imageTemplateFile, later converted into a one-page PDF background.
     */
    private BufferedImage backgroundImage;
    private File pdfTemplateFile;
    private File imageTemplateFile;
    private Color backgroundColor;
    private int imageAlignment;
    /**
     * Receives the complete first-pass PDF; close reads it back with a PdfReader.
     */
    private ByteArrayOutputStream tempBufferOutputStream;
    /**
     * Name handed to the IO provider when the final output stream is created.
     */
    private final String outputName;

    /**
     * Default constructor.
     *
     * @param name
     *            the name of the report stream.
     */
    public PdfReportStream(String name, ReportIOProvider provider, String outputName, ReportGenerator reportGenerator)
        throws ReportException {
        super(name, provider);
        this.controlsDialog = false;
        this.reportGenerator = reportGenerator;
        // Five slots give bookmark levels 0 to 4.
        int SECTION_LEVEL_DEPTH = 5;
        this.previousOutlines = new PdfOutline[SECTION_LEVEL_DEPTH];
        this.outputName = outputName;

        // Runs setParameters and opens the report document, so content can be appended as soon as
        // construction returns.
        prepareReport();
    }

    /**
     * Set current parameter values
     */
    public void setParameters() throws ReportException {

            // Reads every layout setting from the generator into fields; a UserError from any
            // lookup is rethrown as a ReportException with the same message.
            try {
                this.templateType = reportGenerator.getParameterAsInt("template_type");
                this.pdfTemplateFile = reportGenerator.getParameterAsFile("pdf_template_file");
                this.imageTemplateFile = reportGenerator.getParameterAsFile("image_template_file");
                this.imageAlignment = reportGenerator.getParameterAsInt("image_alignment");
                // Without the flag, the image template page background is white.
                if (reportGenerator.getParameterAsBoolean("set_background_color")) {
                    this.backgroundColor = reportGenerator.getParameterAsColor("background_color");
                } else {
                    this.backgroundColor = Color.WHITE;
                }

                // get selected page size
                String pageSize = AVAILABLE_PAGE_SIZES[reportGenerator.getParameterAsInt("page_size")];
                // A name without a case would leave selectedPageSize unchanged; every listed name
                // has one.
                switch (pageSize) {
                    case "A4":
                        this.selectedPageSize = PageSize.A4;
                        break;
                    case "Letter":
                        this.selectedPageSize = PageSize.LETTER;
                        break;
                    case "A6":
                        this.selectedPageSize = PageSize.A6;
                        break;
                    case "A5":
                        this.selectedPageSize = PageSize.A5;
                        break;
                    case "A3":
                        this.selectedPageSize = PageSize.A3;
                        break;
                    case "Legal":
                        this.selectedPageSize = PageSize.LEGAL;
                        break;
                    case "B7":
                        this.selectedPageSize = PageSize.B7;
                        break;
                    case "B6":
                        this.selectedPageSize = PageSize.B6;
                        break;
                    case "B5":
                        this.selectedPageSize = PageSize.B5;
                        break;
                    case "B4":
                        this.selectedPageSize = PageSize.B4;
                        break;
                    case "B3":
                        this.selectedPageSize = PageSize.B3;
                        break;
                    case "custom":
                        // Custom size in points, built as Rectangle(width, height) from the two
                        // parameters.
                        this.selectedPageSize = new Rectangle(reportGenerator.getParameterAsInt("page_width"), reportGenerator.getParameterAsInt("page_height"));
                        break;
                    default:
                        break;
                }
                // rotate() returns the rectangle with width and height swapped, so A4 595 x 842
                // becomes 842 x 595; the landscape flag is kept for the page transform in close.
                if (AVAILABLE_PAGE_FORMATS[reportGenerator.getParameterAsInt("page_format")].equals("landscape")) {
                    this.landscape = true;
                    selectedPageSize = selectedPageSize.rotate();
                } else {
                    this.landscape = false;
                }
                this.upperMarginValue = reportGenerator.getParameterAsInt("top_page_margin");
                this.rightMarginValue = reportGenerator.getParameterAsInt("right_page_margin");
                this.lowerMarginValue = reportGenerator.getParameterAsInt("bottom_page_margin");
                this.leftMarginValue = reportGenerator.getParameterAsInt("left_page_margin");

                File fontDirectory;
                // The directory path is read only when "directory_fonts" is set; null tells
                // getAvailableFonts to skip directory registration.
                if (reportGenerator.getParameterAsBoolean("directory_fonts")) {
                    fontDirectory = new File(reportGenerator.getParameterAsString("font_drectory"));
                } else {
                    fontDirectory = null;
                }
                // Fonts are registered with FontFactory before the six getFont calls below, so
                // families from the system or the chosen directory can be resolved by name.
                this.getAvailableFonts(
                    reportGenerator.getParameterAsBoolean("system_fonts"), fontDirectory);
                // Each font uses CP1252 encoding with embedding on, the size cast from double to
                // float, a style bit mask from getFontStyleValue and the configured color; the
                // same pattern repeats for all six fonts.
                this.sectionOneFont = FontFactory.getFont(
                    reportGenerator.getParameterAsString("section_one_font"),
                    BaseFont.CP1252, true,
                    (float) reportGenerator.getParameterAsDouble("section_one_font_size"),
                    this.getFontStyleValue(
                        reportGenerator.getParameterAsBoolean(
                            "section_one_font_style_bold"),
                        reportGenerator.getParameterAsBoolean(
                            "section_one_font_style_italic"),
                        reportGenerator.getParameterAsBoolean(
                            "section_one_font_style_underline"),
                        reportGenerator.getParameterAsBoolean(
                            "section_one_font_style_strikethrough")),
                    reportGenerator.getParameterAsColor(
                        "section_one_font_color"));
                this.sectionTwoFont = FontFactory.getFont(
                    reportGenerator.getParameterAsString(
                        "section_two_font"),
                    BaseFont.CP1252, true,
                    (float) reportGenerator.getParameterAsDouble(
                        "section_two_font_size"),
                    this.getFontStyleValue(
                        reportGenerator.getParameterAsBoolean(
                            "section_two_font_style_bold"),
                        reportGenerator.getParameterAsBoolean(
                            "section_two_font_style_italic"),
                        reportGenerator.getParameterAsBoolean(
                            "section_two_font_style_underline"),
                        reportGenerator.getParameterAsBoolean(
                            "section_two_font_style_strikethrough")),
                    reportGenerator.getParameterAsColor(
                        "section_two_font_color"));
                this.sectionThreeFont = FontFactory.getFont(
                    reportGenerator.getParameterAsString(
                        "section_three_font"),
                    BaseFont.CP1252, true,
                    (float) reportGenerator.getParameterAsDouble(
                        "section_three_font_size"),
                    this.getFontStyleValue(
                        reportGenerator.getParameterAsBoolean(
                            "section_three_font_style_bold"),
                        reportGenerator.getParameterAsBoolean(
                            "section_three_font_style_italic"),
                        reportGenerator.getParameterAsBoolean(
                            "section_three_font_style_underline"),
                        reportGenerator.getParameterAsBoolean(
                            "section_three_font_style_strikethrough")),
                    reportGenerator.getParameterAsColor(
                        "section_three_font_color"));
                this.sectionFourFont = FontFactory.getFont(
                    reportGenerator.getParameterAsString(
                        "section_four_font"),
                    BaseFont.CP1252, true,
                    (float) reportGenerator.getParameterAsDouble(
                        "section_four_font_size"),
                    this.getFontStyleValue(
                        reportGenerator.getParameterAsBoolean(
                            "section_four_font_style_bold"),
                        reportGenerator.getParameterAsBoolean(
                            "section_four_font_style_italic"),
                        reportGenerator.getParameterAsBoolean(
                            "section_four_font_style_underline"),
                        reportGenerator.getParameterAsBoolean(
                            "section_four_font_style_strikethrough")),
                    reportGenerator.getParameterAsColor(
                        "section_four_font_color"));
                this.sectionFiveFont = FontFactory.getFont(
                    reportGenerator.getParameterAsString(
                        "section_five_font"),
                    BaseFont.CP1252, true,
                    (float) reportGenerator.getParameterAsDouble(
                        "section_five_font_size"),
                    this.getFontStyleValue(
                        reportGenerator.getParameterAsBoolean(
                            "section_five_font_style_bold"),
                        reportGenerator.getParameterAsBoolean(
                            "section_five_font_style_italic"),
                        reportGenerator.getParameterAsBoolean(
                            "section_five_font_style_underline"),
                        reportGenerator.getParameterAsBoolean(
                            "section_five_font_style_strikethrough")),
                    reportGenerator.getParameterAsColor(
                        "section_five_font_color"));
                this.textContentFont = FontFactory.getFont(
                    reportGenerator.getParameterAsString(
                        "text_content_font"),
                    BaseFont.CP1252, true,
                    (float) reportGenerator.getParameterAsDouble(
                        "text_content_font_size"),
                    this.getFontStyleValue(
                        reportGenerator.getParameterAsBoolean(
                            "text_content_font_style_bold"),
                        reportGenerator.getParameterAsBoolean(
                            "text_content_font_style_italic"),
                        reportGenerator.getParameterAsBoolean(
                            "text_content_font_style_underline"),
                        reportGenerator.getParameterAsBoolean(
                            "text_content_font_style_strikethrough")),
                    reportGenerator.getParameterAsColor(
                        "text_content_font_color"));

                // Maximum number of columns per sub table in createTable.
                this.numberOfTableColumns = reportGenerator.getParameterAsInt("table_column_number");
                this.tableRowColorOne = reportGenerator.getParameterAsColor("table_row_color_one");
                this.tableRowColorTwo = reportGenerator.getParameterAsColor("table_row_color_two");
                this.tableHeaderColor = reportGenerator.getParameterAsColor("table_header_color");
            } catch (UserError e) {
                throw new ReportException(e, e.getMessage());
            }
    }

    /**
     * Creates the documents and prepares the report for writing.
     */
    public void prepareReport() throws ReportException {
        // The entry list is reset before any content, so entries only describe this report.
        this.tocEntries = new LinkedList<>();
        if (!this.controlsDialog) {
            setParameters();
        }
        try {
            this.reportDocument = new Document();

            // Must run after setParameters, because it reads templateType and the template files,
            // and before setPageSize, because a PDF template replaces selectedPageSize with its
            // first page size.
            reportPostProduction = getReportPostProduction();
            this.reportDocument.setPageSize(selectedPageSize);

            this.tempBufferOutputStream = new ByteArrayOutputStream();
            // The writer targets a memory buffer; close later imports these pages after the table
            // of contents.
            this.reportWriter = PdfWriter.getInstance(this.reportDocument, tempBufferOutputStream);

            // reportPostProduction receives this writer's page events, and the image append later
            // reads getCurrentPagePosition from it.
            this.reportWriter.setPageEvent(reportPostProduction);

            // reserve additional space at the bottom of each page
            this.lowerMarginValue += 17;
            // Margins are set before open() so the first page uses them.
            this.reportDocument.setMargins(this.leftMarginValue, this.rightMarginValue, this.upperMarginValue, this.lowerMarginValue);
            this.reportDocument.open();
        } catch (Exception e) {
            throw new ReportException(e, "Report failed.");
        }
    }

    /**
     * Add a heading at the indicated level to start a new section in the output document.
     */
    @Override
    public void startSection(String sectionName, int sectionLevel) throws ReportException {
        // Stored so later append calls title their components at this level.
        this.currentSectionLevel = sectionLevel;
        // The entry records the page that is current before the blank line and heading are added.
        this.addTocEntry(new TocEntry(sectionName, sectionLevel, this.reportWriter.getPageNumber(), TocEntry.SECTION));
        // Level 0 and levels outside 1 to 4 use the section one font, see getCurrentSectionFont.
        Font pageTitleFont = this.getCurrentSectionFont(sectionLevel);
        Paragraph pageTitle = new Paragraph(sectionName, pageTitleFont);
        try {
            this.reportDocument.add(new Phrase("\n"));
            this.reportDocument.add(pageTitle);
        } catch (Exception e) {
            throw new ReportException(e, "Failed to create section: " + sectionName);
        }
    }

    /** Adds a new page. */
    @Override
    public void addPageBreak() {
        if (this.reportDocument != null) {
            this.reportDocument.newPage();
        }
    }

    /**
     * Builds nested Outline objects. The method {@link PdfContentByte#addOutline(PdfOutline, String)} takes PdfOutline
     * objects which have to be nested to get nice nested Outlines. Here the section names and levels arrive separately,
     * so this method stores the last PdfOutline object of each level in an array and, when creating a new Outline,
     * searches the lower levels down to level 0 for the nearest existing parent. It returns the Outline belonging to
     * the section.
     */
    private PdfOutline buildOutline(String name, int currentSectionLevel, PdfContentByte cb) {
        PdfDestination destination = new PdfDestination(PdfDestination.FIT);
        PdfOutline currentParent = cb.getRootOutline();

        // Example: for entries at levels 0, 1, 2 and then 1, the second level 1 entry searches
        // slot 0 and attaches to the level 0 outline; slot 1 is replaced and slot 2 cleared. A
        // level 0 entry skips the search and hangs off the root outline.
        if (currentSectionLevel > 0) {
            for (int i = currentSectionLevel - 1; i >= 0; i--) {
                if (this.previousOutlines[i] != null) {
                    currentParent = this.previousOutlines[i];
                    // Setting i to -1 ends the search at the nearest filled slot below this level.
                    i = -1;
                }
            }
        }

        // The PdfOutline constructor attaches the new outline under currentParent.
        PdfOutline currentOutline = new PdfOutline(currentParent, destination, name);

        // This level's slot is replaced and deeper slots are cleared, so a later deeper entry
        // attaches to the most recent outline at a shallower level.
        this.previousOutlines[currentSectionLevel] = currentOutline;
        for (int i = currentSectionLevel + 1; i < this.previousOutlines.length; i++) {
            this.previousOutlines[i] = null;
        }

        return currentOutline;
    }

    /** Appends a block of text. */
    @Override
    public void append(String name, com.solrevex.report.Readable text) throws ReportException {
        try {
            // The component title uses the font of the current section level, not a separate title
            // font.
            Font pageTitleFont = this.getCurrentSectionFont(this.currentSectionLevel);
            Paragraph pageTitle = new Paragraph(name, pageTitleFont);
            // Recorded before the title is added, so the page is the one current before the blank
            // line and title.
            this.addTocEntry(new TocEntry(name, this.currentSectionLevel, reportWriter.getPageNumber(), TocEntry.COMPONENT));

            this.reportDocument.add(new Phrase("\n"));
            this.reportDocument.add(pageTitle);

            // Body text comes from toString and passes through Tools.transformAllLineSeparators
            // before being set in textContentFont.
            String textContent = text.toString();
            textContent = Tools.transformAllLineSeparators(textContent);

            this.reportDocument.add(new Paragraph(textContent,
                    this.textContentFont));

        } catch (Exception e) {
            throw new ReportException(e, "Failed to append text block: " + name);
        }
    }

    /** Adds an image. */
    @Override
    public void append(String name, Renderable renderable, int desiredWidth, int desiredHeight)
            throws ReportException {
        try {
            Font pageTitleFont = this.getCurrentSectionFont(this.currentSectionLevel);
            Paragraph paragraph = new Paragraph(name, pageTitleFont);
            paragraph.setKeepTogether(true);

            // prepareRendering comes before the size queries and finishRendering after rendering,
            // bracketing all use of the renderable.
            renderable.prepareRendering();

            // The renderable decides the final size from the desired size; the template below is
            // created with these values.
            int width = renderable.getRenderWidth(desiredWidth);
            int height = renderable.getRenderHeight(desiredHeight);

            // Usable area inside the margins; the height also reserves room for the title plus 20
            // points, and scaleToFit below keeps the image within it.
            float usablePageWidth = selectedPageSize.getWidth() - (this.leftMarginValue + this.rightMarginValue);
            float usablePageHeight = selectedPageSize.getHeight() - (this.lowerMarginValue + this.upperMarginValue + pageTitleFont.getSize() + 20F);

            // Current vertical position on the page, as tracked by the post production page event.
            float pageOffsetY = reportPostProduction.getCurrentPagePosition();

            // Example: position 300, lower margin 47, title size 12 and image height 250 give 253
            // < 282, so a new page starts; otherwise only a blank line is added. The unscaled
            // render height is used here.
            if ((pageOffsetY - this.lowerMarginValue) < (pageTitleFont.getSize() + height + 20F)) {
                this.reportDocument.newPage();
            } else {
                this.reportDocument.add(new Phrase("\n"));
            }

            // Recorded after the possible page break, so the entry carries the page where the
            // image lands.
            this.addTocEntry(new TocEntry(name, this.currentSectionLevel, reportWriter.getPageNumber(), TocEntry.COMPONENT));
            this.reportDocument.add(paragraph);

            // The renderable draws into a PdfTemplate through a Graphics2D, and ImgTemplate wraps
            // the template as an Image so it can be scaled and placed in the text flow.
            PdfTemplate tp = PdfTemplate.createTemplate(this.reportWriter, width, height);
            Graphics2D graphics = tp.createGraphics(width, height);
            renderable.render(graphics, width, height);
            // dispose ends drawing on the template before it is wrapped.
            graphics.dispose();
            Image reportImage = new ImgTemplate(tp);
            reportImage.scaleToFit(usablePageWidth, usablePageHeight);
            reportImage.setSpacingAfter(10F);
            reportImage.setSpacingBefore(10F);
            this.reportDocument.add(reportImage);

            this.reportDocument.add(new Paragraph());

            renderable.finishRendering();
        } catch (DocumentException e) {
            throw new ReportException(e, "Failed to append image: " + name);
        }
    }

    /** Appends an existing table to the report */
    @Override
    public void append(String name, Tableable tableable) throws ReportException {
        try {
            // Prepared before the row and column counts are read.
            tableable.prepareReporting();

            Font pageTitleFont = this.getCurrentSectionFont(this.currentSectionLevel);
            Paragraph paragraph = new Paragraph(name, pageTitleFont);

            this.reportDocument.add(new Phrase("\n"));
            this.reportDocument.add(paragraph);
            // Unlike the text and image appends, this entry is recorded after the title is added.
            this.addTocEntry(new TocEntry(name, this.currentSectionLevel, reportWriter.getPageNumber(), TocEntry.COMPONENT));

            // Both counts must be positive; otherwise a fixed notice replaces the table.
            if (tableable.getColumnNumber() > 0 && tableable.getRowNumber() > 0) {
                // Columns beyond numberOfTableColumns go into further sub tables.
                PdfPTable[] tables = this.createTable(tableable, name, this.numberOfTableColumns);

                // Read after createTable, which stores one label per returned table; labels and
                // tables share indexes.
                String[] subTableDescription = getTableDescription();
                for (int i = 0; i < tables.length; i++) {

                    // Each sub table gets a SUB_COMPONENT entry named by its column range, printed
                    // with deeper indentation.
                    this.addTocEntry(new TocEntry(subTableDescription[i], this.currentSectionLevel, reportWriter.getPageNumber(), TocEntry.SUB_COMPONENT));
                    tables[i].setSpacingBefore(10F);
                    tables[i].setSpacingAfter(10F);
                    this.reportDocument.add(tables[i]);
                }
                this.reportDocument.add(new Paragraph());
            } else {
                this.reportDocument
                    .add(new Phrase(
                        "Selected table is empty, please open table at least once before trying to export it and check the max row parameter."));
            }

            tableable.finishReporting();
        } catch (Exception e) {
            // The stack trace is printed before the exception is wrapped.
            e.printStackTrace();
            throw new ReportException(e, "Failed to append table: " + name);
        }
    }

    /**
     * Release all resources and closes open streams. Should always be called after generation of the report has been
     * finished.
     */
    @Override
    public void close() throws ReportException {
        // Closing the document and writer completes the buffered PDF before it is read back.
        this.reportDocument.close();
        this.reportWriter.close();
        // Opens the final output and writes the table-of-contents pages; tocDocument stays open so
        // the report pages can follow.
        this.createTableOfContents();

        try {
            // Imported pages go onto the under-content layer of each new output page.
            PdfContentByte cbUnder = this.tocWriter.getDirectContentUnder();
            PdfReader reportReader = new PdfReader(new ByteArrayInputStream(tempBufferOutputStream.toByteArray()));

            // PdfReader pages are one-based, matching the first-pass page numbers in the entries.
            for (int i = 1; i <= reportReader.getNumberOfPages(); i++) {
                PdfImportedPage currentPage = this.tocWriter.getImportedPage(reportReader, i);
                this.tocDocument.newPage();
                reportPostProduction.enableTemplate(false);

                PdfContentByte cbDirect = this.tocWriter.getDirectContent();
                // Landscape pages are placed with the matrix (0, -1, 1, 0) and a vertical shift of
                // the page height, a quarter turn; portrait pages use the identity matrix.
                if (this.landscape) {
                    cbUnder.addTemplate(currentPage, 0, -1, 1, 0, 0, this.tocWriter.getPageSize().getHeight());
                } else {
                    cbUnder.addTemplate(currentPage, 1f, 0, 0, 1f, 0, 0);
                }

                // Bookmarks for entries recorded on report page i are built in this iteration,
                // while the imported copy of that page is the current output page; entries without
                // a name are skipped, and list order keeps buildOutline's parent lookup
                // consistent.
                for (TocEntry tocEntry : this.tocEntries) {
                    if (tocEntry.getSectionName() != null && tocEntry.getPage() == i) {
                        cbDirect.addOutline(buildOutline(tocEntry.getSectionName(), tocEntry.getSectionLevel(), cbDirect),
                                tocEntry.getSectionName());
                    }
                }
            }
            // Closing the document and writer finishes the output before the reader of the
            // buffered pass is released.
            this.tocDocument.close();
            this.tocWriter.close();

            reportReader.close();

        } catch (Exception e) {
            // The output stream is closed on failure before the exception is rethrown.
            closeTocOutputStream();
            throw new ReportException(e, "Report failed.");
        }
    }

    /**
     * Creates the output document and writes the finished TOC at its beginning
     *
     * @throws ReportException
     */
    private void createTableOfContents() throws ReportException {
        try {
            // build dummy toc to get number of pages
            Document document = new Document();
            // A throwaway pass with the same page size and margins, run only to learn how many
            // pages the table of contents takes.
            ByteArrayOutputStream dummyStream = new ByteArrayOutputStream();
            PdfWriter writer = PdfWriter.getInstance(document, dummyStream);
            document.setPageSize(this.selectedPageSize);
            document.setMargins(this.leftMarginValue, this.rightMarginValue, this.upperMarginValue, this.lowerMarginValue);
            document.open();
            // Offset 0 and no links; the returned count becomes the offset for the real pass.
            // Example: a two-page table of contents turns an entry on report page 3 into page 5.
            int tocPageSize = buildTocComponents(writer, document, 0, false);
            document.close();
            writer.close();
            dummyStream.close();

            // build correct toc
            this.tocDocument = new Document();
            // The stream comes from the IO provider under outputName with the PDF MIME type, and
            // is stored before the writer is made so failures can close it.
            OutputStream outputStream = getIOProvider().createOutputStream(this.outputName, "application/pdf");
            this.tocOutputStream = outputStream;
            this.tocWriter = PdfWriter.getInstance(this.tocDocument, outputStream);

            // Page number printing is enabled for the final writer only; the dummy pass has no
            // page event.
            this.reportPostProduction.enablePageNumberPrinting(true);
            this.tocWriter.setPageEvent(this.reportPostProduction);

            this.tocDocument.setPageSize(selectedPageSize);
            this.tocDocument.setMargins(this.leftMarginValue, this.rightMarginValue, this.upperMarginValue, this.lowerMarginValue);
            this.tocDocument.open();
            // Real pass with the counted offset and links; its return value is not needed.
            buildTocComponents(tocWriter, this.tocDocument, tocPageSize, true);

        } catch (Exception e) {
            closeTocOutputStream();
            throw new ReportException(e, "Failed to create Table Of Contents.");
        }
    }

    /**
     * Builds up the toc with the given writer and document
     *
     * @param writer          used to create toc
     * @param document        used to create toc
     * @param tocPageSize     number of toc pages added to the page numbers of the entries
     * @param setLinks        should links be set
     * @return the number of pages written by the writer
     * @throws ReportException
     */
    private int buildTocComponents(PdfWriter writer, Document document, int tocPageSize, boolean setLinks) throws ReportException {
        try {

            // Each call begins with a centered title and a "Table Of Contents" bookmark under the
            // root outline of the given writer.
            Paragraph tocTitle = new Paragraph("Table Of Contents", this.textContentFont);
            tocTitle.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(tocTitle);

            PdfContentByte cb = writer.getDirectContent();
            PdfDestination destination = new PdfDestination(PdfDestination.FIT);
            PdfOutline tocOutline = new PdfOutline(cb.getRootOutline(), destination, "Table Of Contents");
            cb.addOutline(tocOutline, "Table Of Contents");

            // Bold copy of the content font, used for section lines.
            Font tocChapterFont = new Font(this.textContentFont);
            tocChapterFont.setStyle(Font.BOLD);
            for (TocEntry tocEntry : this.getTocEntries()) {
                String currentSectionName = tocEntry.getSectionName();
                if (currentSectionName != null) {
                    int currentType = tocEntry.getType();
                    float indentation = 0F;
                    // Section entries are printed bold with no indentation, page number or link.
                    if (currentType == TocEntry.SECTION) {
                        final Paragraph tocChapter = new Paragraph(currentSectionName, tocChapterFont);
                        tocChapter.setKeepTogether(true);
                        tocChapter.setIndentationLeft(indentation);
                        document.add(tocChapter);
                    } else {
                        // Sub tables are indented 20 points and other components 10 points.
                        if(currentType == TocEntry.SUB_COMPONENT) {
                            indentation += 20F;
                        }else{
                            indentation += 10F;
                        }
                        Paragraph tocSubChapter = new Paragraph();
                        tocSubChapter.setFont(this.textContentFont);
                        tocSubChapter.setKeepTogether(true);
                        tocSubChapter.setIndentationLeft(indentation);
                        // The printed number is the report page plus tocPageSize, e.g.
                        // "Results.....5" for report page 3 after a two-page table of contents.
                        Chunk chunk = new Chunk(currentSectionName + "....." + (tocEntry.getPage() + tocPageSize));
                        if (setLinks) {
                            // Links exist only in the final pass and point to the same shifted
                            // page with a FIT view.
                            chunk.setAction(PdfAction.gotoLocalPage(tocEntry.getPage() + tocPageSize, new PdfDestination(PdfDestination.FIT), writer));
                        }
                        tocSubChapter.add(chunk);
                        document.add(tocSubChapter);
                    }
                }
            }
            // The writer's page number after the last entry is the page in progress, returned as
            // the table-of-contents page count.
            tocPageSize = writer.getPageNumber();
        } catch (Exception e) {
            throw new ReportException(e, "Failed to create Table Of Contents.");
        }
        return tocPageSize;
    }

    private void closeTocOutputStream() {
        // Errors while closing are ignored so the caller's exception is the one that is reported.
        if (this.tocOutputStream != null) {
            try {
                this.tocOutputStream.close();
            } catch (IOException e) {
                // the original failure is reported by the caller
            }
        }
    }

    /**
     * Sets new background image.
     *
     * @param file
     *            the image file to read.
     */
    private void setNewBackgroundImage(File file) {
        try {
            // On IOException the error is shown in a dialog and backgroundImage keeps its previous
            // value.
            backgroundImage = ImageIO.read(file);
        } catch (IOException e) {
            SwingTools.showSimpleErrorMessage("Image import failed.", e);
        }
    }

    /**
     * Chooses the page event helper from templateType, storing it in reportPostProduction and
     * returning it; a PDF template also changes landscape and selectedPageSize. Every failure is
     * shown in a dialog and ends in the template-free fallback.
     */
    public ReportPostProduction getReportPostProduction() {
        reportPostProduction = null;
        if (templateType == 1) {
            try {
                PdfReader reader = new PdfReader(pdfTemplateFile.getAbsolutePath());
                // A PDF template forces landscape to false, so close places its pages without
                // rotation.
                landscape = false;
                reportPostProduction = new ReportPostProduction(reader, true, false, this.landscape);
                // The template's first page size replaces the size and rotation chosen in
                // setParameters; prepareReport applies it right after this method returns.
                selectedPageSize = reader.getPageSize(1);

            } catch (Exception e) {
                e.printStackTrace();
                SwingTools.showSimpleErrorMessage("Pdf import failed.", e);
            }
        }

        if (templateType == 2) {
            try {
                // The image is read first, then drawn onto a page of the selected size by
                // getImageAsPDF, and those bytes become the template reader.
                setNewBackgroundImage(imageTemplateFile);
                PdfReader reader = new PdfReader(getImageAsPDF(backgroundImage, imageAlignment));
                reportPostProduction = new ReportPostProduction(reader, true, false, this.landscape);
            } catch (Exception e) {
                e.printStackTrace();
                SwingTools.showSimpleErrorMessage("Report failed.", e);
                // Like type 1, a failure here falls back to a post production without a
                // template.
            }
        }

        // Fallback without a template, used for other template types and for a failed template.
        if (reportPostProduction == null) {
            reportPostProduction = new ReportPostProduction(null, false, false, this.landscape);
        }
        return reportPostProduction;
    }

    /**
     * Builds a one-page PDF in memory with the selected page size and background color and the
     * image centered on it; on any exception the error is shown and the bytes written so far are
     * returned.
     */
    private byte[] getImageAsPDF(BufferedImage image, int alignment) {
        Document document = new Document();
        ByteArrayOutputStream pdfStream = new ByteArrayOutputStream();
        try {
            PdfWriter writer = PdfWriter.getInstance(document, pdfStream);
            Rectangle pageSize = new Rectangle(selectedPageSize);
            pageSize.setBackgroundColor(backgroundColor);
            document.setPageSize(pageSize);
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            Image pdfImage = Image.getInstance(image, null);

            // Alignment 0 scales to fit while keeping the aspect ratio, 1 stretches to the full
            // page, and any other value keeps the natural size.
            if (alignment == 0) {
                pdfImage.scaleToFit(selectedPageSize.getWidth(), selectedPageSize.getHeight());
            }
            if (alignment == 1) {
                pdfImage.scaleAbsolute(selectedPageSize.getWidth(), selectedPageSize.getHeight());
            }
            // Centering example: a 400 x 200 image with alignment 0 on a 595 x 842 page scales to
            // 595 x 297.5 and is placed at (0, 272.25).
            pdfImage.setAbsolutePosition((selectedPageSize.getWidth() - pdfImage.getScaledWidth()) / 2,
                    (selectedPageSize.getHeight() - pdfImage.getScaledHeight()) / 2);

            cb.addImage(pdfImage);

            document.close();
            writer.close();
        } catch (Exception e) {
            SwingTools.showSimpleErrorMessage("Image import failed.", e);
        }
        return pdfStream.toByteArray();
    }

    /**
     * Gets and saves all available Fonts by FontFactory
     *
     * @param searchSystemFonts
     *            search system folder for Fonts
     * @param fontDirectory
     *            directory to also search for Fonts
     */
    private void getAvailableFonts(boolean searchSystemFonts, File fontDirectory) {
        // Standard families are captured only on the first call, before any directory registration
        // adds more.
        if (this.standardFonts == null) {
            this.standardFonts = this.getFontFactoryFonts();
            if (searchSystemFonts || fontDirectory != null) {
                this.removePossibleNonStandardFonts();
            }
        }
        // Registration scans subdirectories too; directoryFonts then holds every registered
        // family, standard ones included.
        if (fontDirectory != null) {
            FontFactory.registerDirectory(fontDirectory.getAbsolutePath(), true);
            this.directoryFonts = this.getFontFactoryFonts();
            // Without system fonts the method ends here.
            if (!searchSystemFonts) {
                return;
            }
        }
        // registerDirectories adds the platform's usual font folders; systemFonts then also holds
        // the full registered list.
        if (searchSystemFonts) {
            FontFactory.registerDirectories();
            this.systemFonts = this.getFontFactoryFonts();
        }
    }

    /**
     * Snapshot of FontFactory's registered family names as an array.
     */
    private String[] getFontFactoryFonts() {
        return (String[]) FontFactory.getRegisteredFamilies().toArray(new String[0]);
    }

    /**
     * Removes already present standardFonts in other font lists, if they also have been chosen.
     */
    private void removePossibleNonStandardFonts() {
        if (this.standardFonts != null) {
            List<String> standardFontList = Arrays.asList(this.standardFonts);
            if (this.systemFonts != null) {
                List<String> systemFontList = Arrays.asList(this.systemFonts);
                standardFontList.removeAll(systemFontList);
            }
            if (this.directoryFonts != null) {
                List<String> directoryFontList = Arrays.asList(this.directoryFonts);
                standardFontList.removeAll(directoryFontList);
            }
            this.standardFonts = standardFontList.toArray(new String[0]);
        }
    }

    /**
     * Calculates font style by composing an int value
     */
    private int getFontStyleValue(boolean bold, boolean italic, boolean underline, boolean strikethrough) {

        // all selected styles are combined

        int fontStyle = Font.NORMAL;
        // Example: underline with strikethrough gives UNDERLINE | STRIKETHRU, and bold with
        // underline gives BOLD | UNDERLINE.
        if (strikethrough) {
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

        // Example: bold and italic together give BOLD | ITALIC, the same value as Font.BOLDITALIC.
        return fontStyle;
    }

    /**
     * Written by createTable and read back by the table append right after.
     */
    private void setTableDescription(String[] tableDescription) {
        this.tableDescription = tableDescription;
    }

    private String[] getTableDescription() {
        return this.tableDescription;
    }

    /**
     * Entries keep insertion order; close and buildTocComponents iterate them in that order.
     */
    private void addTocEntry(TocEntry tocEntry) {
        this.tocEntries.add(tocEntry);
    }

    private LinkedList<TocEntry> getTocEntries() {
        return this.tocEntries;
    }

    /**
     * Returns the font for the current section.
     *
     * @param sectionLevel
     *            the current level of nested sections.
     */
    private Font getCurrentSectionFont(int sectionLevel) {
        // Level 0 maps to the first font and levels 1 to 4 to the second through fifth; any other
        // level, negative ones included, also gets sectionOneFont.
        switch (sectionLevel) {
            case 1:
                return this.sectionTwoFont;
            case 2:
                return this.sectionThreeFont;
            case 3:
                return this.sectionFourFont;
            case 4:
                return this.sectionFiveFont;
            default:
                return this.sectionOneFont;
        }
    }

    /**
      * Creates a pdf table or multiple sub tables depending on how many columns the original table has and if it exceeds {@link #numberOfTableColumns}
      *
      * @param tableable Tableable object provided by SolreVex
      * @param name of the table.
      * @param columnPageCount value of {@link #numberOfTableColumns}
      * @return pdf table instances stored in an array
      */
    private PdfPTable[] createTable(Tableable tableable, String name, int columnPageCount) {
        tableable.prepareReporting();

        // Counts are read once and drive the sub table loop.
        int numberOfRows = tableable.getRowNumber();
        int numberOfColumns = tableable.getColumnNumber();
        int numberOfSubTables;

        // split into several sub tables if there are more columns than allowed per table, else create a single
        // table with all columns
        if (numberOfColumns > columnPageCount) {
            // determine how many sub tables are needed
            numberOfSubTables = (int) Math.ceil((double) numberOfColumns / columnPageCount);
        } else {
            // For a narrow table the limit drops to the actual column count, so the single table
            // has exactly that many columns; in the other branch 23 columns with a limit of 10
            // give ceil(2.3) = 3 sub tables.
            numberOfSubTables = 1;
            columnPageCount = numberOfColumns;
        }
        PdfPTable[] tables = new PdfPTable[numberOfSubTables];
        String[] subTableDescription = new String[numberOfSubTables];

        int currentColumnPosition = 0;
        for (int s = 0; s < numberOfSubTables; s++) {
            PdfPTable subTable = new PdfPTable(columnPageCount);
            int currentLastColumnPosition = currentColumnPosition + columnPageCount;
            // When the last sub table would pass the final column it is rebuilt narrower: with 23
            // columns and a limit of 10 the third starts at 20, its end 30 exceeds 23, so it gets
            // 10 - 7 = 3 columns covering 21 to 23.
            if (currentLastColumnPosition > numberOfColumns) {
                subTable = new PdfPTable(columnPageCount - (currentLastColumnPosition - numberOfColumns));
                currentLastColumnPosition = numberOfColumns;
            }

            // Each sub table spans 90 percent of the usable width.
            subTable.setWidthPercentage(90);
            // title row, and the column name row if present, setup as table header
            boolean isTableNamed = tableable.getColumnName(0) != null;
            subTable.setHeaderRows(isTableNamed ? 2 : 1);
            subTable.setSpacingBefore(10F);
            subTable.setSpacingAfter(10F);

            // Labels are one-based and inclusive, e.g. "columns 11-20" for the second of three sub
            // tables.
            subTableDescription[s] = "columns " + (currentColumnPosition + 1) + "-" + currentLastColumnPosition;

            // The header font copies the content font's base font, size and color, with bold
            // style.
            Font tableHeaderFont = new Font(this.textContentFont.getBaseFont(), this.textContentFont.getSize(), Font.BOLD, this.textContentFont.getColor());
            Font tableCellFont = this.textContentFont;

            Phrase columnDescription = new Phrase(name + " (" + subTableDescription[s] + ")", tableHeaderFont);
            PdfPCell cell = new PdfPCell(columnDescription);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_TOP);
            // The title cell spans every column of this sub table.
            cell.setColspan(currentLastColumnPosition - currentColumnPosition);
            cell.setBackgroundColor(this.tableHeaderColor);
            subTable.addCell(cell);

            // fill rows
            for (int y = 0; y < numberOfRows; y++) {
                // check if table is named and if this is the first row of the table
                if (y == 0 && isTableNamed) {
                    // add names to columns
                    for (int x = currentColumnPosition; x < currentLastColumnPosition; x++) {
                        // Column names are added once, before the values of row 0, so they form
                        // the second header row.
                        PdfPCell columnName = new PdfPCell(new Paragraph(tableable.getColumnName(x), tableHeaderFont));
                        columnName.setBackgroundColor(this.tableHeaderColor);
                        subTable.addCell(columnName);
                    }
                }
                // add values
                for (int x = currentColumnPosition; x < currentLastColumnPosition; x++) {
                    final PdfPCell currentCell = new PdfPCell(new Paragraph((tableable.getCell(y, x)), tableCellFont));

                    // Even rows (0, 2, ...) use tableRowColorTwo and odd rows tableRowColorOne.
                    if (y % 2 == 0) {
                        currentCell.setBackgroundColor(this.tableRowColorTwo);
                    } else {
                        currentCell.setBackgroundColor(this.tableRowColorOne);
                    }
                    subTable.addCell(currentCell);
                }
            }
            tables[s] = subTable;

            // Advances by the full limit; after the last sub table the position is no longer used.
            currentColumnPosition += columnPageCount;
        }
        tableable.finishReporting();
        // Labels are stored for the caller, parallel by index to the returned tables.
        this.setTableDescription(subTableDescription);
        return tables;
    }
}
