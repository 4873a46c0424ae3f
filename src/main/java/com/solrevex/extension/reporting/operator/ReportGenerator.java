/*
 * When it runs, ReportGenerator builds a report stream and registers it with the process, then
 * hands its inputs unchanged to its outputs. A target parameter chooses a file folder or a
 * repository location, and a format parameter chooses the HTML, PDF or RTF stream.
 * getParameterTypes declares the parameters, including a configuration entry that opens the
 * options dialog. Several arrays here are read by index: category parameters store positions into
 * them, and doWork switches on those positions.
 */
package com.solrevex.extension.reporting.operator;

import java.awt.Color;
import java.util.List;

import com.solrevex.extension.reporting.gui.report.ReportOptionDialog;
import com.solrevex.extension.reporting.report.FileReportIOProvider;
import com.solrevex.extension.reporting.report.HTMLReportStream;
import com.solrevex.extension.reporting.report.PdfReportStream;
import com.solrevex.extension.reporting.report.ReportIOProvider;
import com.solrevex.extension.reporting.report.RepositoryReportIOProvider;
import com.solrevex.extension.reporting.report.RtfReportStream;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeColor;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.report.ReportException;
import com.solrevex.report.ReportStream;
import com.solrevex.repository.RepositoryException;

/**
 * Opens a report (HTML, PDF or RTF) under its name for the rest of the process run, written into a
 * file folder or a repository location when the run ends; Report operators later in the process
 * append to it. Its page, font, template and table settings are the parameters the report streams
 * read, which the report options dialog edits.
 */
public class ReportGenerator extends Operator implements ConfigurationListener {

    /**
     * doWork switches on these positions: 0 gives HTML (the default branch), 1 gives PDF and 2
     * gives RTF.
     */
    public static final String[] FORMATS = { "html", "pdf", "rtf" };
    public static final String[] TARGETS = { "file", "repository" };
    public static final String[] HTML_IMAGE_FORMATS = { "png", "jpg", "svg" };
    /**
     * Parallel to HTML_IMAGE_FORMATS by index: "svg" at index 2 pairs with "image/svg+xml".
     */
    public static final String[] HTML_IMAGE_MIME_TYPES = { "image/png", "image/jpeg", "image/svg+xml" };
    /**
     * The index of "svg" in HTML_IMAGE_FORMATS.
     */
    public static final int SVG_IMAGE_FORMAT = 2;

    /**
     * Same order as the dialog components' page size choices, with "custom" last.
     */
    private static final String[] PAGE_SIZES = { "A4", "Letter", "A6", "A5", "A3", "Legal", "B7", "B6", "B5", "B4", "B3",
        "custom" };
    private static final String[] PAGE_FORMATS = { "portrait", "landscape" };
    private static final String[] TEMPLATE_TYPES = { "none", "pdf", "image" };
    private static final String[] IMAGE_ALIGNMENTS = { "aspect_ratio", "fit_to_page" };
    /**
     * Parallel to FONT_SIZES, so section_one defaults to size 20 and text_content to size 10.
     */
    private static final String[] FONT_PARTS = { "section_one", "section_two", "section_three", "section_four",
        "section_five", "text_content" };
    private static final int[] FONT_SIZES = { 20, 18, 16, 14, 12, 10 };

    /**
     * The "through" port pairs carry the operator's inputs to its outputs unchanged.
     */
    private final PortPairExtender through = new DummyPortPairExtender("through", getInputPorts(), getOutputPorts());

    public ReportGenerator(OperatorDescription description) {
        super(description);
        through.start();
        // Registers the extender's pass-through rule with the operator's transformer; doWork
        // passes the data through at run time.
        getTransformer().addRule(through.makePassThroughRule());
    }

    @Override
    public void doWork() throws OperatorException {
        String name = getParameterAsString("report_name");
        try {
            // Target index 0 writes into the output folder; any other index writes into the
            // repository location.
            ReportIOProvider provider = getParameterAsInt("target") == 0
                ? new FileReportIOProvider(getParameterAsFile("output_directory"))
                : new RepositoryReportIOProvider(getParameterAsRepositoryLocation("repository_location"));
            ReportStream stream;
            // Any format index other than 1 or 2 builds an HTML stream. PDF and RTF streams get
            // the report name plus an extension as their file name, so "Report" becomes
            // "Report.pdf".
            switch (getParameterAsInt("format")) {
                case 1:
                    stream = new PdfReportStream(name, provider, name + ".pdf", this);
                    break;
                case 2:
                    stream = new RtfReportStream(name, provider, name + ".rtf", this);
                    break;
                default:
                    stream = new HTMLReportStream(name, provider, getParameterAsFile("html_template_file"),
                        getParameterAsFile("logo_file"), getParameterAsInt("html_image_format"));
            }
            getProcess().addReportStream(stream);
        } catch (ReportException | RepositoryException e) {
            throw new UserError(this, e, "report.failed", e.getMessage());
        }
        // Reached only after the stream was registered; the inputs are then handed to the outputs.
        through.passDataThrough();
    }

    /** Opens the report options dialog on this operator's parameters. */
    public ReportOptionDialog showOptionsDialog() {
        ReportOptionDialog dialog = new ReportOptionDialog("Report Options", this, true);
        dialog.setVisible(true);
        return dialog;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Appends to the superclass's parameters rather than replacing them.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString("report_name", "The name of the report, which Report operators name.", "Report"));
        types.add(new ParameterTypeCategory("format", "The format of the report.", FORMATS, 0));
        types.add(new ParameterTypeCategory("target", "Where the report is written.", TARGETS, 0));
        ParameterType outputDirectory = new ParameterTypeFile("output_directory", "The folder the report is written into.", null, true);
        // The folder parameter depends on target being its choice 0, "file". The repository
        // location below has no such condition.
        outputDirectory.registerDependencyCondition(new EqualTypeCondition(this, "target", TARGETS, true, 0));
        types.add(outputDirectory);
        types.add(new ParameterTypeRepositoryLocation("repository_location", "The repository folder the report is written into.", true));
        types.add(new ParameterTypeCategory("html_image_format", "The format of the images of an HTML report.", HTML_IMAGE_FORMATS, 0));
        types.add(new ParameterTypeFile("html_template_file", "An HTML template with the report's macros.", "html", true));
        types.add(new ParameterTypeFile("logo_file", "The logo of an HTML report.", null, true));
        // This entry opens the options dialog through showOptionsDialog.
        types.add(new ParameterTypeConfiguration("report_options", "Opens the report options dialog on these parameters.",
            this::showOptionsDialog));
        types.add(new ParameterTypeCategory("page_size", "The page size.", PAGE_SIZES, 0));
        types.add(new ParameterTypeCategory("page_format", "The page orientation.", PAGE_FORMATS, 0));
        types.add(new ParameterTypeInt("page_width", "The width of a custom page, in points.", 1, Integer.MAX_VALUE, 595));
        types.add(new ParameterTypeInt("page_height", "The height of a custom page, in points.", 1, Integer.MAX_VALUE, 842));
        // Adds top_page_margin, right_page_margin, bottom_page_margin and left_page_margin, each
        // at least 0 and 36 by default.
        for (String margin : new String[] { "top", "right", "bottom", "left" }) {
            types.add(new ParameterTypeInt(margin + "_page_margin", "The " + margin + " page margin, in points.", 0, Integer.MAX_VALUE, 36));
        }
        types.add(new ParameterTypeCategory("template_type", "The template drawn under each page.", TEMPLATE_TYPES, 0));
        types.add(new ParameterTypeFile("pdf_template_file", "A PDF whose first page is drawn under each page.", "pdf", true));
        types.add(new ParameterTypeFile("image_template_file", "An image drawn under each page.", null, true));
        types.add(new ParameterTypeCategory("image_alignment", "How the template image fills the page.", IMAGE_ALIGNMENTS, 0));
        types.add(new ParameterTypeBoolean("set_background_color", "Whether the template image's page has a background colour.", false));
        types.add(new ParameterTypeColor("background_color", "The background colour.", Color.WHITE));
        types.add(new ParameterTypeBoolean("system_fonts", "Whether the system's fonts can be chosen.", false));
        types.add(new ParameterTypeBoolean("directory_fonts", "Whether the fonts of a folder can be chosen.", false));
        types.add(new ParameterTypeString("font_drectory", "The folder of fonts.", true));
        // Each of the six parts gets seven parameters: a font, a size, a colour and four style
        // flags, 42 in all. For example, text_content_font_size has a default of 10.
        for (int i = 0; i < FONT_PARTS.length; i++) {
            String part = FONT_PARTS[i];
            types.add(new ParameterTypeString(part + "_font", "The font of " + part + ".", "Helvetica"));
            types.add(new ParameterTypeDouble(part + "_font_size", "The font size of " + part + ".", 1, 100, FONT_SIZES[i]));
            types.add(new ParameterTypeColor(part + "_font_color", "The font colour of " + part + ".", Color.BLACK));
            for (String style : new String[] { "bold", "italic", "underline", "strikethrough" }) {
                // Only bold can default to true, and only for the five sections (i < 5).
                // text_content, at i = 5, and every other style default to false.
                types.add(new ParameterTypeBoolean(part + "_font_style_" + style, "Whether " + part + " is " + style + ".",
                    style.equals("bold") && i < 5));
            }
        }
        // Defaults to 6 columns; values below 1 are not accepted.
        types.add(new ParameterTypeInt("table_column_number", "The number of table columns on a page.", 1, Integer.MAX_VALUE, 6));
        types.add(new ParameterTypeColor("table_header_color", "The colour of table headers.", new Color(220, 220, 220)));
        types.add(new ParameterTypeColor("table_row_color_one", "The colour of odd table rows.", Color.WHITE));
        types.add(new ParameterTypeColor("table_row_color_two", "The colour of even table rows.", new Color(240, 240, 240)));
        return types;
    }
}
