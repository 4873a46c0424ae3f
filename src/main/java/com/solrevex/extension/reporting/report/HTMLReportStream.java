/*
 * Builds an HTML report: named text, charts and tables are written as HTML fragments into an
 * in-memory buffer, and section calls build a numbered tree that later becomes a linked table of
 * contents. Charts are rendered to separate SVG or raster image files opened through the
 * ReportIOProvider, and the HTML refers to them by their generated names. On close, a template
 * (read from a file or the built-in default) is copied line by line to index.html. Placeholder
 * macros in it are replaced by the title, logo, table of contents and buffered content, and a
 * footer is inserted before the closing body tag. Close also resets the state, after which appends
 * and sections write nothing.
 */
package com.solrevex.extension.reporting.report;

import com.lowagie.text.html.HtmlEncoder;
import com.solrevex.extension.reporting.operator.ReportGenerator;
import com.solrevex.report.Renderable;
import com.solrevex.report.ReportException;
import com.solrevex.report.Tableable;
import com.solrevex.tools.FileUtils;
import com.solrevex.tools.IOTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.freehep.graphicsio.svg.SVGGraphics2D;

/**
 * Keeps one report's state between calls: the content buffer, the table of contents tree with a
 * current node that marks where the next entry goes, and counters that give each image file and
 * each heading anchor a unique name.
 */
public class HTMLReportStream extends AbstractReportStream {

    /**
     * Placeholders the template may contain. On any one line close replaces only the first macro
     * it finds, checking title, then content, then table of contents, then logo, and only its
     * first occurrence, so each macro should stand on its own line.
     */
    public static final String REPORT_LOGO_MACRO = "%{RM_REPORT_LOGO}";

    public static final String REPORT_TOC_MACRO = "%{RM_REPORT_TOC}";

    public static final String REPORT_CONTENT_MACRO = "%{RM_REPORT_CONTENT}";

    public static final String REPORT_TITLE_MACRO = "%{RM_REPORT_TITLE}";
    /**
     * Used when no template file is given or it can't be read. It holds the title macro twice, on
     * separate lines, and the logo, table of contents and content macros each on their own line.
     * Its lines end in CRLF; the carriage returns survive the split on newline in close.
     */
    private static final String DEFAULT_HTML_CODE = "<!DOCTYPE html>\r\n" +
            "<html lang=\"zxx\">\r\n" +
            "<head>\r\n" +
            "<title>" + REPORT_TITLE_MACRO + "</title>\r\n" +
            "<style type=\"text/css\">\r\n" +
            "html { font-family: sans-serif; font-size: 14px; }\r\n" +
            "body { max-width:210mm; margin: 0 auto;}\r\n" +
            "header h1 {font-size: 4rem;}\r\n" +
            "h1 {font-size: 3rem;}\r\n" +
            "h2 {font-size: 2.6rem;}\r\n" +
            "h3 {font-size: 2.2rem;}\r\n" +
            "h4 {font-size: 2.0rem;}\r\n" +
            "ul {list-style-type: none;}\r\n" +
            "nav li a{color: black; text-decoration: none;}\r\n" +
            "table, tr, td, th { border-style: solid; border-color: #ccc; border-width: 0px;}\r\n" +
            "table {border-spacing: 0px; border-width: 0px 1px 1px 0px;}\r\n" +
            "td, th {border-width: 1px 0px 0px 1px; padding: 5px;}\r\n" +
            "th {background-color: #eee}\r\n" +
            "footer {text-align:center; border-top: 1px solid #CCC;}\r\n" +
            "footer a {text-decoration: none; color: #e75424;}\r\n" +
            "@media print {\r\n" +
            " footer {\r\n" +
            "    position: fixed;\r\n" +
            "\tbottom: 0;\r\n" +
            "\twidth: 100%;\r\n" +
            "  }\r\n" +
            "}\r\n" +
            "header img{vertical-align:middle;}\r\n" +
            "img { border: 0; }\r\n" +
            "section {page-break-inside: avoid;}\r\n" +
            "</style>\r\n" +
            "</head>\r\n" +
            "<body>\r\n" +
            "<header>\r\n" +
            "<h1> \r\n" +
            REPORT_LOGO_MACRO + "\r\n" +
            "<span>" + REPORT_TITLE_MACRO + "</span>\r\n" +
            "</h1>\r\n" +
            "</header>\r\n" +
            "<div>\r\n" +
            "<h2>Table of content</h2>\r\n" +
            "<nav>\r\n" +
            REPORT_TOC_MACRO + "\r\n" +
            "</nav>\r\n" +
            "</div>\r\n" +
            REPORT_CONTENT_MACRO + "\r\n" +
            "</body>\r\n" +
            "</html>";
    /**
     * Resource name of the bundled logo, used when no logo file is set.
     */
    private static final String DEFAULT_LOGO_NAME = "solrevex_frame_icon_128.png";


    /**
     * Numbers image files from 1, giving image1, image2 and so on plus the format's extension;
     * close resets it to 1.
     */
    private int imageCounter = 1;

    /**
     * Numbers heading anchors l1, l2, ... and is shared by named items and sections, so every id
     * in one report is distinct; close resets it.
     */
    private int linkCounter = 1;

    private String htmlTemplate;

    /**
     * Holds the report body as written so far; close pastes it into the template at the content
     * macro.
     */
    private final ByteArrayOutputStream contentOutStream;

    /**
     * Writes into contentOutStream in the platform default charset. Close sets it to null, which
     * turns later appends and sections into no-ops.
     */
    private PrintWriter contentOut;

    /**
     * Its number is -1 and its level also defaults to -1, so its children get level 0, and
     * addSection leaves the root's number out of section labels.
     */
    private TocTree tocRoot = new TocTree("Root", null, -1);  // Root with -1

    /**
     * Most recently started section: named items are added as its children, and startSection
     * compares the requested level against its level.
     */
    private TocTree currentTocTree = tocRoot;
    /**
     * Logo to copy into the report, or null for the bundled default.
     */
    private final File logoFile;
    /**
     * Index into ReportGenerator's image format and MIME type arrays; the SVG index selects vector
     * output.
     */
    private final int imageFormat;

    /**
     * Loads the template, with its lines rejoined using plain newlines, or falls back to the
     * default. It then opens the content buffer.
     */
    public HTMLReportStream(String name, ReportIOProvider provider, File templateFile, File logoFile, int imageFormat) {
        super(name, provider);
        this.imageFormat = imageFormat;
        // read html template file
        StringBuilder htmlTemplateBuffer = null;
        if (templateFile != null && templateFile.exists()) {
            htmlTemplateBuffer = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(templateFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    htmlTemplateBuffer.append(line).append("\n");
                }
                reader.close();
            } catch (IOException e) {
                // A read failure discards the partial text, so the default template is used
                // instead of a truncated one.
                htmlTemplateBuffer = null;
            }
        }
        if (htmlTemplateBuffer != null) {
            htmlTemplate = htmlTemplateBuffer.toString();
        } else {
            htmlTemplate = DEFAULT_HTML_CODE;
        }
        contentOutStream = new ByteArrayOutputStream();
        contentOut = new PrintWriter(contentOutStream);
        // Opens the wrapper div that close terminates before the buffer is pasted into the
        // template.
        contentOut.println("<div>");
        this.logoFile = logoFile;
    }

    /**
     * Writes a text item. With a name it gets a section with an anchored h4 heading and is listed
     * in the table of contents under the current section. Without a name it is written bare and
     * not listed.
     */
    @Override
    public void append(String name, com.solrevex.report.Readable readable) {
        if (contentOut != null) {
            if (name != null) {
                contentOut.println("<section>");
                String linkTarget = "l" + (linkCounter++);
                contentOut.println("<h4 id=\"" + linkTarget + "\" >" + HtmlEncoder.encode(name) + "</h4>");

                // Items copy the last child's number instead of incrementing it, so they don't
                // advance section numbering. Under a fresh section the first item gets 0, and a
                // later subsection there still gets 1 from addSection.
                int index = 0;
                TocTree lastChild = currentTocTree.getLastChild();
                if (lastChild != null) {
                    index = lastChild.getSectionNumber();
                }
                currentTocTree.addChild(new TocTree(name, linkTarget, index));
            }
            {
                String toReport = readable.toString();
                // Text not already in HTML is escaped and wrapped in a paragraph; text in the
                // target encoding is written as raw markup.
                if (!readable.isInTargetEncoding()) {
                    contentOut.println("<p>" + HtmlEncoder.encode(readable.toString()) + "</p>");
                } else {
                    contentOut.println(toReport);
                }
            }
            if (name != null) {
                contentOut.println("</section>");
            }
        }
    }

    /**
     * Renders a chart into its own image file and embeds a reference to it. The calls to
     * prepareRendering and finishRendering bracket the work, and the render size may differ from
     * the desired one.
     */
    @Override
    public void append(String name, Renderable renderable, int desiredWidth, int desiredHeight) {
        if (contentOut != null) {
            if (name != null) {
                contentOut.println("<section>");
                String linkTarget = "l" + (linkCounter++);
                contentOut.println("<h4 id=\"" + linkTarget + "\">" + HtmlEncoder.encode(name) + "</h4>");

                int index = 0;
                TocTree lastChild = currentTocTree.getLastChild();
                if (lastChild != null) {
                    index = lastChild.getSectionNumber();
                }
                currentTocTree.addChild(new TocTree(name, linkTarget, index));
            }
            renderable.prepareRendering();
            // The renderable picks the final size from the desired one. That size sets both the
            // image dimensions and the width and height attributes in the HTML.
            int width = renderable.getRenderWidth(desiredWidth);
            int height = renderable.getRenderHeight(desiredHeight);

            // SVG output streams vector drawing straight into the file through FreeHEP's SVG
            // graphics and is embedded with an object element sized to the render size.
            if (imageFormat == ReportGenerator.SVG_IMAGE_FORMAT) {
                String imageName = "image" + (imageCounter++) + ".svg";
                try {
                    // The name given to the IO provider is the same one the HTML refers to, so the
                    // link resolves only if the provider stores the file under that name.
                    OutputStream imgOut = getIOProvider().createOutputStream(imageName, ReportGenerator.HTML_IMAGE_MIME_TYPES[imageFormat]);
                    SVGGraphics2D Graphics2D = new SVGGraphics2D(imgOut, new Dimension(width, height));
                    Graphics2D.startExport();
                    renderable.render(Graphics2D, width, height);
                    Graphics2D.endExport();
                    imgOut.close();
                    contentOut.println("<p><object data=\"" + imageName + "\" width=\"" + width + "\" height=\"" + height + "\" type=\"image/svg+xml\"></object></p>");
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, "Failed to save image " + imageName + ": " + e, e);
                    // On a write failure the error is logged and a placeholder is written, so the
                    // rest of the report still completes.
                    contentOut.println("<p><b>Broken Image</b></p>");
                }
            } else {
                // paint image (JPEG holds no transparency, so its image has none)
                BufferedImage img = new BufferedImage(width, height, "jpg".equals(ReportGenerator.HTML_IMAGE_FORMATS[imageFormat])
                        ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
                // Raster output paints the renderable into an in-memory image and then encodes it
                // with ImageIO in the configured format.
                Graphics2D g2 = (Graphics2D) img.getGraphics();
                renderable.render(g2, width, height);

                g2.dispose();
                // The alt text is the item name, or the image number when the item is unnamed. The
                // number is read before the counter is incremented, so an unnamed chart saved as
                // image3 gets the alt text "Image: 3".
                String altName = String.valueOf(imageCounter);
                if (name != null) {
                    altName = name;
                }
                String imageName = "image" + (imageCounter++) + "." + ReportGenerator.HTML_IMAGE_FORMATS[imageFormat];

                // save image
                try {

                    LogService.getRoot().info("Opening report stream for " + imageName);
                    OutputStream imgOut = getIOProvider().createOutputStream(imageName, ReportGenerator.HTML_IMAGE_MIME_TYPES[imageFormat]);
                    ImageIO.write(img, ReportGenerator.HTML_IMAGE_FORMATS[imageFormat], imgOut);
                    LogService.getRoot().info("Closing report stream for " + imageName);
                    imgOut.close();
                    contentOut.println("<img src=\"" + imageName + "\" width=\"" + img.getWidth() + "\" height=\"" + img.getHeight() + "\" alt=\"Image: " + HtmlEncoder.encode(altName) + "\"/>");
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, "Failed to save image " + imageName + ": " + e, e);
                    contentOut.println("<p><b>Broken Image</b></p>");
                }
            }
            if (name != null) {
                contentOut.println("</section>");
            }
            renderable.finishRendering();
        }
    }

    /**
     * Writes a table with header cells, escaping every cell text for HTML. The calls to
     * prepareReporting and finishReporting bracket the reading of the cells.
     */
    @Override
    public void append(String name, Tableable tableable) {
        if (contentOut != null) {
            tableable.prepareReporting();
            if (name != null) {
                contentOut.println("<section>");
                String linkTarget = "l" + (linkCounter++);
                contentOut.println("<h4 id=\"" + linkTarget + "\">" + HtmlEncoder.encode(name) + "</h4>");

                int index = 0;
                TocTree lastChild = currentTocTree.getLastChild();
                if (lastChild != null) {
                    index = lastChild.getSectionNumber();
                }
                currentTocTree.addChild(new TocTree(name, linkTarget, index));
            }
            contentOut.println("<table>");
            // When the first row is the header, row 0 becomes the thead and body rows start at 1.
            // For example, 4 rows give one header row and 3 body rows, and 0 rows give no thead
            // and an empty body.
            if (tableable.isFirstLineHeader()) {
                // output header
                if (tableable.getRowNumber() > 0) {
                    contentOut.println("<thead>");
                    contentOut.println("<tr>");
                    for (int c = 0; c < tableable.getColumnNumber(); c++) {
                        contentOut.println("<th>" + HtmlEncoder.encode(tableable.getCell(0, c)) + "</th>");
                    }
                    contentOut.println("</tr>");
                    contentOut.println("</thead>");
                }

                contentOut.println("<tbody>");
                for (int r = 1; r < tableable.getRowNumber(); r++) {
                    contentOut.println("<tr>");
                    for (int c = 0; c < tableable.getColumnNumber(); c++) {
                        // With a first-column header, column 0 of each body row is written as th
                        // instead of td.
                        if(c == 0 && tableable.isFirstColumnHeader()) {
                            contentOut.println("<th>" + HtmlEncoder.encode(tableable.getCell(r, c)) + "</th>");
                        } else {
                            contentOut.println("<td>" + HtmlEncoder.encode(tableable.getCell(r, c)) + "</td>");
                        }
                    }
                    contentOut.println("</tr>");
                }
                contentOut.println("</tbody>");
            } else {
                // Otherwise the column names form the header and every row, starting at 0, goes in
                // the body.
                contentOut.println("<thead>");
                contentOut.println("<tr>");
                for (int c = 0; c < tableable.getColumnNumber(); c++) {
                    contentOut.println("<th>" + HtmlEncoder.encode(tableable.getColumnName(c)) + "</th>");
                }
                contentOut.println("</tr>");
                contentOut.println("</thead>");
                contentOut.println("<tbody>");
                for (int r = 0; r < tableable.getRowNumber(); r++) {
                    contentOut.println("<tr>");
                    for (int c = 0; c < tableable.getColumnNumber(); c++) {
                        if(c == 0 && tableable.isFirstColumnHeader()) {
                            contentOut.println("<th>" + HtmlEncoder.encode(tableable.getCell(r, c)) + "</th>");
                        } else {
                            contentOut.println("<td>" + HtmlEncoder.encode(tableable.getCell(r, c)) + "</td>");
                        }
                    }
                    contentOut.println("</tr>");
                }
                contentOut.println("</tbody>");
            }
            contentOut.println("</table>");
            if (name != null) {
                contentOut.println("</section>");
            }
            tableable.finishReporting();
        }
    }

    /**
     * Places a new section by its level relative to the current section. The same level adds a
     * sibling, a lower level climbs to the matching ancestor and adds after it, exactly one level
     * deeper adds a child, and any deeper jump throws.
     */
    @Override
    public void startSection(String sectionName, int sectionLevel) throws ReportException {
        if (contentOut != null) {
            // Same level: the new section shares the current one's parent. The root has no parent,
            // so it falls back to the root itself.
            if (sectionLevel == currentTocTree.getSectionLevel()) {
                TocTree parent = currentTocTree.getParent();
                if (parent == null) {
                    parent = tocRoot;
                }
                addSection(sectionName, parent);
            } else if (sectionLevel < currentTocTree.getSectionLevel()) {
                TocTree parent = currentTocTree;
                // Climbs until the node's level is not above the requested one; that node is the
                // old section at that level. If the current section is at level 2 and level 0 is
                // asked for, the walk stops at the level-0 ancestor, and its parent, the root,
                // receives the new section.
                while (sectionLevel < parent.getSectionLevel()) {
                    parent = parent.getParent();
                }
                parent = parent.getParent(); // we want to have the parent, not the sibling
                if (parent == null) {
                    parent = tocRoot;
                }
                addSection(sectionName, parent);
            } else if (sectionLevel == currentTocTree.getSectionLevel() + 1) {
                addSection(sectionName, currentTocTree);
            } else {
                // Skipping a level throws, for example asking for level 2 right after a level 0
                // section.
                throw new ReportException(null, "Before a level " + (sectionLevel + 1) +
                        " section can be created, a level " + sectionLevel + " section must be created.");
            }
        }
    }

    /**
     * Numbers, writes and links a new section under parent, then makes it current. Its number is
     * one more than the parent's last child, or 1 if there is none, and its label joins the
     * ancestors' numbers from the top down.
     */
    private void addSection(String sectionName, TocTree parent) {
        LinkedList<Integer> numbers = new LinkedList<>();
        int newChildIndex = 1;
        if (parent.getLastChild() != null) {
            newChildIndex = parent.getLastChild().getSectionNumber() + 1;
        }
        numbers.add(newChildIndex);
        TocTree numberParent = parent;
        // Collects numbers from the new index up to the root, so the list runs child first and
        // root last. A third child under section 2 gives [3, 2, -1].
        while (numberParent != null) {
            numbers.add(numberParent.getSectionNumber());
            numberParent = numberParent.getParent();
        }
        StringBuilder nameNumberBuffer = new StringBuilder();
        {
            // Starting just before the last element skips the root's -1 and walks back to the
            // front. That gives "2.3. " for the example above and "1. " for a first top-level
            // section.
            ListIterator<Integer> numberIterator = numbers.listIterator(numbers.size() - 1);
            while (numberIterator.hasPrevious()) {
                nameNumberBuffer.append(numberIterator.previous());
                nameNumberBuffer.append(".");
            }
            nameNumberBuffer.append(" ");
        }
        String usedSectionName = nameNumberBuffer + sectionName;
        String linkTarget = "l" + (linkCounter++);

        // Sections whose parent is the root (level -1) get h1, their children h2, and anything
        // deeper h3. Item headings use h4, so they stay below every section heading.
        int headerLevel = parent.getSectionLevel() + 2;
        if (headerLevel < 1) {
            headerLevel = 1;
        }
        if (headerLevel > 3) {
            headerLevel = 3;
        }

        // The section element holds only the heading; content written afterward follows outside
        // it.
        contentOut.println("<section>");
        contentOut.println("<h" + headerLevel + " id=\"" + linkTarget + "\">" + HtmlEncoder.encode(usedSectionName) + "</h" + headerLevel + ">");

        TocTree childTree = new TocTree(usedSectionName, linkTarget, newChildIndex);
        parent.addChild(childTree);

        contentOut.println("</section>");
        // Later items and deeper sections attach under this new section.
        currentTocTree = childTree;
    }

    @Override
    public void addPageBreak() {
        // Adds an empty paragraph that forces a page break after it when printed.
        contentOut.println("<p style=\"page-break-after: always;\"></p>");
    }

    /**
     * Finishes the report by writing index.html: either the template with its macros filled in,
     * or, with no template, the raw buffered content. Afterward all state is cleared and the
     * counters are reset.
     */
    @Override
    public void close() throws ReportException {
        if (contentOut != null) {
            contentOut.println("</div>");
            // Closing the writer flushes it, so the byte buffer holds all the content before it is
            // read back.
            contentOut.close();
            if (htmlTemplate != null) {
                try {
                    // The final page is written as UTF-8, regardless of the platform charset used
                    // for the buffer.
                    PrintWriter finalOut = new PrintWriter(new OutputStreamWriter(getIOProvider().createOutputStream("index.html",  "text/html"), StandardCharsets.UTF_8));

                    String[] lines = htmlTemplate.split("\n");
                    for (String line : lines) {

                        // Only the first macro found on a line is replaced; any other macros on
                        // that line are copied as they are.
                        if (line.contains(REPORT_TITLE_MACRO)) {
                            int start = line.indexOf(REPORT_TITLE_MACRO);
                            int end = start + REPORT_TITLE_MACRO.length();
                            finalOut.append(line.substring(0, start));
                            // The report name becomes the title, escaped for HTML.
                            String title = getName();
                            finalOut.append(title == null ? null : HtmlEncoder.encode(title));
                            finalOut.append(line.substring(end));
                        } else if (line.contains(REPORT_CONTENT_MACRO)) {
                            int start = line.indexOf(REPORT_CONTENT_MACRO);
                            int end = start + REPORT_CONTENT_MACRO.length();
                            finalOut.append(line.substring(0, start));
                            writeContent(finalOut);
                            finalOut.append(line.substring(end));
                        } else if (line.contains(REPORT_TOC_MACRO)) {
                            int start = line.indexOf(REPORT_TOC_MACRO);
                            int end = start + REPORT_TOC_MACRO.length();
                            finalOut.append(line.substring(0, start));
                            writeTableOfContents(finalOut);
                            finalOut.append(line.substring(end));
                        } else if (line.contains(REPORT_LOGO_MACRO)) {
                            int start = line.indexOf(REPORT_LOGO_MACRO);
                            int end = start + REPORT_LOGO_MACRO.length();
                            finalOut.append(line.substring(0, start));
                            writeLogo(finalOut);
                            finalOut.append(line.substring(end));
                        } else if (line.contains("</body>")) {
                            int start = line.indexOf("</body>");
                            finalOut.append(line.substring(0, start));
                            writeGenerator(finalOut);
                            finalOut.append(line.substring(start));
                        } else {
                            finalOut.append(line);
                        }
                        // Puts back the newline that split removed.
                        finalOut.append("\n");
                    }
                    finalOut.close();
                } catch (IOException e) {
                    throw new ReportException(e, "Cannot close HTML report stream: " + e);
                }

            } else {
                try {
                    IOTools.copyStreamSynchronously(new ByteArrayInputStream(contentOutStream.toByteArray()),
                            getIOProvider().createOutputStream("index.html", "text/html"), true);
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, "Error closing report stream: " + e, e);
                }
            }
        }
        // Clearing the tree, template and writer leaves the stream without a place to write
        // further content; the counters restart at 1.
        tocRoot = null;
        currentTocTree = null;
        htmlTemplate = null;
        contentOut = null;
        imageCounter = 1;
        linkCounter = 1;
    }

    private void writeGenerator(PrintWriter out) {
        // Writes a fixed footer paragraph with an external link that opens in a new tab.
        out.println("<footer><p>Generated with Analytics Studio (Legacy Reporting Extension). More information at <a href=\"https://studio.example/product\" target=\"_blank\">https://studio.example</a></p></footer>");
    }

    /**
     * Copies the logo into the report as its own file and writes an img tag for it, using the
     * bundled image when no logo file is set. A logo file that doesn't exist, or that ImageIO
     * cannot decode, produces no output.
     */
    private void writeLogo(PrintWriter out) {
        RenderedImage logoImage = null;
        String extension = null;
        if (logoFile == null) {
            URL logoURL = Tools.getResource(DEFAULT_LOGO_NAME);
            if (logoURL != null) {
                try {
                    logoImage = ImageIO.read(logoURL);
                    extension = FileUtils.getSuffixFromFilename(DEFAULT_LOGO_NAME);
                } catch (IOException e) {
                    out.println("<p><b>Broken Image</b></p>");
                }
            }
        } else {
            if (logoFile.exists()) {
                try {
                    logoImage = ImageIO.read(logoFile);
                    // The extension is the text after the last dot of the path and is kept only if
                    // it has exactly 3 characters. For a file named logo.jpeg that is 4
                    // characters, so it falls back to gif below.
                    int extensionIndex = logoFile.getAbsolutePath().lastIndexOf('.');
                    if (extensionIndex >= 0) {
                        extension = logoFile.getAbsolutePath().substring(extensionIndex + 1).trim();
                    }
                    if (extension != null) {
                        if (extension.length() != 3) {
                            extension = null;
                        }
                    }
                } catch (IOException e) {
                    out.println("<p><b>Broken Image</b></p>");
                }
            }
        }
        if (logoImage != null) {
            try {
                // Unknown extensions default to gif. The MIME type stays image/gif except for png
                // and the jpeg spellings, and the extension itself is passed to ImageIO as the
                // format name.
                if (extension == null) {
                    extension = "gif";
                }
                String imageName = "logo." + extension;
                String mimeType = "image/gif";
                if (extension.equals("png")) {
                    mimeType = "image/png";
                }
                if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("jpe")) {
                    mimeType = "image/jpeg";
                }
                OutputStream imgOut = getIOProvider().createOutputStream(imageName, mimeType);
                ImageIO.write(logoImage, extension, imgOut);
                imgOut.close();

                out.println("<img src=\"" + imageName + "\" width=\"" + logoImage.getWidth() + "\" height=\"" + logoImage.getHeight() + "\" alt=\"Report Logo\"/>");
            } catch (IOException e) {
                out.println("<p><b>Broken Image</b></p>");
            }
        }
    }

    /**
     * Copies the buffered body line by line. It decodes the bytes with the same platform default
     * charset the PrintWriter used to encode them, and they are re-encoded by the UTF-8 output.
     */
    private void writeContent(PrintWriter out) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(contentOutStream.toByteArray())));
        String line;
        while ((line = in.readLine()) != null) {
            out.println(line);
        }
        in.close();
    }

    /**
     * Writes the table of contents as nested lists. The root itself is not listed, only its
     * descendants.
     */
    private void writeTableOfContents(PrintWriter out) {
        out.println("<ul>");
        for (TocTree child : tocRoot) {
            addTocEntries(child, out);
        }
        out.println("</ul>");
    }

    /**
     * Writes one entry linking to its heading anchor, then its children in a nested list. Named
     * items appear here alongside sections, without numbers.
     */
    private void addTocEntries(TocTree tocTree, PrintWriter out) {
        String linkName = tocTree.getLinkName();
        String linkTarget = tocTree.getLinkTarget();
        out.println("<li><a href=\"#" + linkTarget + "\">" + HtmlEncoder.encode(linkName) + "</a>");
        if (tocTree.size() > 0) {
            out.println("<ul>");
            for (TocTree child : tocTree) {
                addTocEntries(child, out);
            }
            out.println("</ul>");
        }
        out.println("</li>");
    }

    /**
     * Node of the table of contents: display name, anchor id, level and number, plus ordered
     * children. A node's level is set only when addChild attaches it, as one deeper than its
     * parent's.
     */
    private static class TocTree implements Iterable<TocTree> {

        private final String linkName;
        private final String linkTarget;
        /**
         * Stays -1 until addChild sets it; in this class only the root keeps -1.
         */
        private int sectionLevel = -1;
        private final int sectionNumber;
        private TocTree parent;
        private final LinkedList<TocTree> children = new LinkedList<TocTree>();

        public TocTree(String linkName, String linkTarget, int sectionNumber) {
            this.linkName = linkName;
            this.linkTarget = linkTarget;
            this.sectionNumber = sectionNumber;
        }

        public String getLinkName() {
            return linkName;
        }

        public String getLinkTarget() {
            return linkTarget;
        }

        public int getSectionLevel() {
            return sectionLevel;
        }

        public int getSectionNumber() {
            return sectionNumber;
        }

        public void setParent(TocTree parent) {
            this.parent = parent;
        }

        public TocTree getParent() {
            return parent;
        }

        public TocTree getLastChild() {
            if (children.size() > 0) {
                return children.getLast();
            } else {
                return null;
            }
        }

        /**
         * Links child and parent both ways and makes the child's level one deeper than this
         * node's.
         */
        public void addChild(TocTree child) {
            children.add(child);
            child.setParent(this);
            child.sectionLevel = sectionLevel + 1;
        }

        @Override
        public Iterator<TocTree> iterator() {
            return children.iterator();
        }

        public int size() {
            return children.size();
        }

        @Override
        public String toString() {
            // The table of contents does not use this; it prints the link name instead.
            return sectionNumber + ". " + linkName;
        }
    }
}
