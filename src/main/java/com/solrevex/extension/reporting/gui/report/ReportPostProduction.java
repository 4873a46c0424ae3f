package com.solrevex.extension.reporting.gui.report;

import java.util.HashMap;
import java.util.Map;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/**
 * The page event of the PDF report: stamps the first page of a template under every page while the
 * template is enabled, prints page numbers while that is enabled, and follows how far down the
 * current page the content has got.
 */
public class ReportPostProduction extends PdfPageEventHelper {

    private final PdfReader template;
    private boolean templateEnabled;
    private boolean pageNumberPrinting;
    private final boolean landscape;
    /** The template page imported into each writer the event serves. */
    private final Map<PdfWriter, PdfImportedPage> importedTemplates = new HashMap<>();
    private float currentPagePosition;

    public ReportPostProduction(PdfReader template, boolean templateEnabled, boolean pageNumberPrinting, boolean landscape) {
        this.template = template;
        this.templateEnabled = templateEnabled;
        this.pageNumberPrinting = pageNumberPrinting;
        this.landscape = landscape;
    }

    /** The vertical position (from the page's bottom) below which nothing has been written yet. */
    public float getCurrentPagePosition() {
        return currentPagePosition;
    }

    public void enableTemplate(boolean enabled) {
        this.templateEnabled = enabled;
    }

    public void enablePageNumberPrinting(boolean enabled) {
        this.pageNumberPrinting = enabled;
    }

    @Override
    public void onStartPage(PdfWriter writer, Document document) {
        currentPagePosition = document.top();
    }

    @Override
    public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {
        currentPagePosition = paragraphPosition;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        if (template != null && templateEnabled) {
            PdfImportedPage page = importedTemplates.computeIfAbsent(writer, w -> w.getImportedPage(template, 1));
            PdfContentByte under = writer.getDirectContentUnder();
            if (landscape) {
                under.addTemplate(page, 0, -1, 1, 0, 0, document.getPageSize().getHeight());
            } else {
                under.addTemplate(page, 0, 0);
            }
        }
        if (pageNumberPrinting) {
            ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
                    new Phrase(String.valueOf(writer.getPageNumber())),
                    (document.left() + document.right()) / 2, document.bottom() - 12, 0);
        }
    }
}
