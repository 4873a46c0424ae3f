/*
 * Builds the Swing parts of the report options dialog and keeps each chosen value inside its
 * widget, where the getters read it back. Colour choices live only in the icon of a colour button,
 * which the font and template getters cast and read. The page size panel and the template panel
 * push every change into a shared ReportOptionsPreviewPanel, the page panel through updatePreview
 * and the template panel through its checkbox and the colour button's icon property. Selections
 * are stored as indices into the string arrays, whose order matches the operator's category
 * choices.
 */
package com.solrevex.extension.reporting.gui.report;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

/**
 * The parts of the report options dialog: font selectors, the page size and template panels and
 * colour icons.
 */
public final class ReportOptionsGUIComponents {

    /**
     * Same order as the operator's page sizes. The last entry, index 11, marks a custom page whose
     * width and height come from the spinners.
     */
    static final String[] PAGE_SIZES = { "A4", "Letter", "A6", "A5", "A3", "Legal", "B7", "B6", "B5", "B4", "B3", "custom" };
    /**
     * Index 1, landscape, rotates the page in the preview.
     */
    static final String[] PAGE_FORMATS = { "portrait", "landscape" };
    static final String[] TEMPLATE_TYPES = { "none", "pdf", "image" };
    static final String[] IMAGE_ALIGNMENTS = { "aspect_ratio", "fit_to_page" };

    private ReportOptionsGUIComponents() {}

    /** The index of the value in the choices, 0 where it is none of them. */
    private static int indexOf(String[] choices, String value) {
        // A value missing from the choices yields -1, which becomes 0. For example, "A2" or null
        // selects "A4".
        return Math.max(0, Arrays.asList(choices).indexOf(value));
    }

    private static JSpinner spinner(int value, int max) {
        // The value is clamped into 0..max first, because SpinnerNumberModel rejects an initial
        // value outside its bounds. For example, spinner(20000, 14400) starts at 14400 and
        // spinner(-5, 1000) starts at 0.
        return new JSpinner(new SpinnerNumberModel(Math.max(0, Math.min(value, max)), 0, max, 1));
    }

    /** A square of one colour. */
    public static class ColorIcon implements Icon {

        private final Color color;

        public ColorIcon(Color color) {
            // A null colour becomes black, so paintIcon and getColor never see null.
            this.color = color == null ? Color.BLACK : color;
        }

        public Color getColor() {
            return color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Fills the 16 by 16 square, then outlines it in black. The outline uses width - 1 and
            // height - 1 because drawRect covers one pixel more than its size, which keeps the
            // border inside the icon.
            g.setColor(color);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
            g.setColor(Color.BLACK);
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    /** A button showing a colour that lets the user choose another. */
    private static JButton colorButton(Color initial) {
        // The chosen colour is stored only as the button's icon. Getters read it back by casting
        // the icon to ColorIcon.
        JButton button = new JButton(new ColorIcon(initial));
        button.addActionListener(e -> {
            // The chooser opens on the current colour. Cancelling returns null and keeps the old
            // icon.
            Color chosen = JColorChooser.showDialog(button, "Choose Color", ((ColorIcon) button.getIcon()).getColor());
            if (chosen != null) {
                // Setting a new icon fires the button's "icon" property change, which
                // TemplatePanel listens to.
                button.setIcon(new ColorIcon(chosen));
            }
        });
        return button;
    }

    /** A font with its size, styles and colour, under a titled border. */
    public static class FontSelector extends JPanel {

        private static final long serialVersionUID = 1L;

        private final JComboBox<String> fonts = new JComboBox<>();
        private final JSpinner size;
        private final JCheckBox bold = new JCheckBox("bold");
        private final JCheckBox italic = new JCheckBox("italic");
        private final JCheckBox underline = new JCheckBox("underline");
        private final JCheckBox strikethrough = new JCheckBox("strikethrough");
        private final JButton color;

        public FontSelector(String label, String[] fontList, String font, Double fontSize, Boolean isBold, Boolean isItalic,
            Boolean isUnderline, Boolean isStrikethrough, Color fontColor) {
            super(new FlowLayout(FlowLayout.LEFT));
            setBorder(BorderFactory.createTitledBorder(label));
            // Fills the list first. Adding the first item to an empty combo selects it, so with a
            // null font the first font of the list stays chosen.
            setFontList(fontList);
            if (font != null) {
                // A non-editable JComboBox only selects items it holds, so a font outside the list
                // is added before it is selected.
                if (!Arrays.asList(fontList).contains(font)) {
                    fonts.addItem(font);
                }
                fonts.setSelectedItem(font);
            }
            // A null size becomes 12.
            size = new JSpinner(new SpinnerNumberModel(fontSize == null ? 12d : fontSize, 1d, 100d, 1d));
            // Boolean.TRUE.equals treats a null style as unchecked.
            bold.setSelected(Boolean.TRUE.equals(isBold));
            italic.setSelected(Boolean.TRUE.equals(isItalic));
            underline.setSelected(Boolean.TRUE.equals(isUnderline));
            strikethrough.setSelected(Boolean.TRUE.equals(isStrikethrough));
            color = colorButton(fontColor);
            for (Component c : new Component[] { fonts, size, bold, italic, underline, strikethrough, color }) {
                add(c);
            }
        }

        /** Offers the fonts, keeping the selected one where it is among them. */
        public void setFontList(String[] fontList) {
            // Saves the choice before the items are cleared. If it is missing from the new list,
            // setSelectedItem leaves the first new font selected, which the model picked when it
            // was added. With an empty list nothing is selected and getSelectedFont returns null.
            Object selected = fonts.getSelectedItem();
            fonts.removeAllItems();
            for (String font : fontList) {
                fonts.addItem(font);
            }
            if (selected != null) {
                fonts.setSelectedItem(selected);
            }
        }

        /** The chosen font; one given that the list does not hold stays chosen. */
        public String getSelectedFont() {
            return (String) fonts.getSelectedItem();
        }

        public double getFontSize() {
            // Read through Number, since this spinner's model holds Double values.
            return ((Number) size.getValue()).doubleValue();
        }

        public boolean isFontStyleBold() {
            return bold.isSelected();
        }

        public boolean isFontStyleItalic() {
            return italic.isSelected();
        }

        public boolean isFontStyleUnderline() {
            return underline.isSelected();
        }

        public boolean isFontStyleStrikethrough() {
            return strikethrough.isSelected();
        }

        public Color getFontColor() {
            return ((ColorIcon) color.getIcon()).getColor();
        }
    }

    /** The page size (a named size or a custom one, in points), its orientation and its margins. */
    public static class PageSizePanel extends JPanel {

        private static final long serialVersionUID = 1L;

        /**
         * Shared with TemplatePanel; both push their settings into it.
         */
        private final ReportOptionsPreviewPanel preview;
        private final JComboBox<String> pageSize = new JComboBox<>(PAGE_SIZES);
        private final JComboBox<String> pageFormat = new JComboBox<>(PAGE_FORMATS);
        private final JSpinner width;
        private final JSpinner height;
        private final JSpinner top;
        private final JSpinner right;
        private final JSpinner bottom;
        private final JSpinner left;

        public PageSizePanel(ReportOptionsPreviewPanel preview, String size, String orientation, int customWidth,
            int customHeight, int topMargin, int rightMargin, int bottomMargin, int leftMargin) {
            // Two columns, so each label and its control form one row.
            super(new GridLayout(0, 2, 4, 4));
            setBorder(BorderFactory.createTitledBorder("Page Size"));
            this.preview = preview;
            // Unknown names fall back to the first choice through indexOf, so an unknown size is
            // A4 and an unknown orientation is portrait.
            pageSize.setSelectedIndex(indexOf(PAGE_SIZES, size));
            pageFormat.setSelectedIndex(indexOf(PAGE_FORMATS, orientation));
            // Custom sizes are clamped to 0..14400 and margins to 0..1000.
            width = spinner(customWidth, 14400);
            height = spinner(customHeight, 14400);
            top = spinner(topMargin, 1000);
            right = spinner(rightMargin, 1000);
            bottom = spinner(bottomMargin, 1000);
            left = spinner(leftMargin, 1000);
            // Label texts and controls alternate; each string becomes a JLabel in the left column.
            Object[] rows = { "Page Size", pageSize, "Orientation", pageFormat, "Custom Width", width, "Custom Height",
                height, "Top Margin", top, "Right Margin", right, "Bottom Margin", bottom, "Left Margin", left };
            for (Object row : rows) {
                add(row instanceof String ? new JLabel((String) row) : (Component) row);
            }
            // Listeners are added only after every spinner exists, because updatePreview reads
            // them all. The selections made above therefore trigger no update.
            pageSize.addActionListener(e -> updatePreview());
            pageFormat.addActionListener(e -> updatePreview());
            for (JSpinner spinner : new JSpinner[] { width, height, top, right, bottom, left }) {
                spinner.addChangeListener(e -> updatePreview());
            }
            // One explicit call syncs the preview and the enabled state of the custom spinners
            // with the initial values.
            updatePreview();
        }

        /** Shows the page in the preview; custom sizes are editable only for the custom page. */
        private void updatePreview() {
            // Only the last entry, "custom", enables and uses the width and height spinners.
            boolean custom = getPageSizeIndex() == PAGE_SIZES.length - 1;
            width.setEnabled(custom);
            height.setEnabled(custom);
            // A named size is looked up in iText's PageSize by its upper-case name, so "Letter"
            // becomes "LETTER".
            Rectangle page = custom ? new Rectangle(getCustomPageWidth(), getCustomPageHeight())
                : PageSize.getRectangle(PAGE_SIZES[getPageSizeIndex()].toUpperCase());
            // Rotating swaps width and height. For example, a portrait A4 page of 595 by 842 is
            // shown as 842 by 595.
            if (getPageTypeIndex() == 1) {
                page = page.rotate();
            }
            // The Rectangle's float sizes are truncated to whole points for the preview.
            preview.setPage((int) page.getWidth(), (int) page.getHeight(), getUpperMarginValue(), getRightMarginValue(),
                getLowerMarginValue(), getLeftMarginValue());
        }

        public int getPageSizeIndex() {
            return pageSize.getSelectedIndex();
        }

        public int getPageTypeIndex() {
            return pageFormat.getSelectedIndex();
        }

        public int getCustomPageWidth() {
            // The spinners built by spinner() hold Integer values, so the casts here and below
            // hold.
            return (Integer) width.getValue();
        }

        public int getCustomPageHeight() {
            return (Integer) height.getValue();
        }

        public int getUpperMarginValue() {
            return (Integer) top.getValue();
        }

        public int getRightMarginValue() {
            return (Integer) right.getValue();
        }

        public int getLowerMarginValue() {
            return (Integer) bottom.getValue();
        }

        public int getLeftMarginValue() {
            return (Integer) left.getValue();
        }
    }

    /** The template under each page: none, a PDF's first page or an image, with a background colour. */
    public static class TemplatePanel extends JPanel {

        private static final long serialVersionUID = 1L;

        private final JComboBox<String> templateType = new JComboBox<>(TEMPLATE_TYPES);
        private final JTextField pdfTemplateFile = new JTextField(20);
        private final JTextField imageTemplateFile = new JTextField(20);
        private final JComboBox<String> imageAlignment = new JComboBox<>(IMAGE_ALIGNMENTS);
        private final JCheckBox useBackground = new JCheckBox("Background Color");
        private final JButton backgroundColor;

        public TemplatePanel(PageSizePanel pageSizePanel, ReportOptionsPreviewPanel preview, String type,
            java.io.File pdfTemplate, java.io.File imageTemplate, String alignment, boolean background, Color color) {
            super(new GridLayout(0, 2, 4, 4));
            setBorder(BorderFactory.createTitledBorder("Template"));
            templateType.setSelectedIndex(indexOf(TEMPLATE_TYPES, type));
            // A null file shows as empty text, which the getters turn back into null.
            pdfTemplateFile.setText(pdfTemplate == null ? "" : pdfTemplate.getPath());
            imageTemplateFile.setText(imageTemplate == null ? "" : imageTemplate.getPath());
            imageAlignment.setSelectedIndex(indexOf(IMAGE_ALIGNMENTS, alignment));
            useBackground.setSelected(background);
            backgroundColor = colorButton(color);
            // The last row pairs the checkbox with the colour button instead of a label with a
            // control.
            Object[] rows = { "Template", templateType, "PDF Template", pdfTemplateFile, "Image Template", imageTemplateFile,
                "Image Alignment", imageAlignment, useBackground, backgroundColor };
            for (Object row : rows) {
                add(row instanceof String ? new JLabel((String) row) : (Component) row);
            }
            // Syncs the preview with the initial values before any listener exists.
            preview.useBackgroundImage(background);
            preview.setBackgroundColor(getBackgroundColor());
            useBackground.addActionListener(e -> preview.useBackgroundImage(useBackground.isSelected()));
            // The button fires "icon" when colorButton swaps in a chosen colour, so the preview
            // follows every new choice.
            backgroundColor.addPropertyChangeListener("icon", e -> preview.setBackgroundColor(getBackgroundColor()));
        }

        public int getTemplateTypeIndex() {
            return templateType.getSelectedIndex();
        }

        /** The PDF template's path, or null where none is given. */
        public String getPdfTemplateFileString() {
            // Empty text maps to null, so an unset field and a null file read the same way.
            return pdfTemplateFile.getText().isEmpty() ? null : pdfTemplateFile.getText();
        }

        public String getImageTemplateFileString() {
            return imageTemplateFile.getText().isEmpty() ? null : imageTemplateFile.getText();
        }

        public int getImageAlignmentIndex() {
            return imageAlignment.getSelectedIndex();
        }

        public boolean useBackground() {
            return useBackground.isSelected();
        }

        public Color getBackgroundColor() {
            return ((ColorIcon) backgroundColor.getIcon()).getColor();
        }
    }
}
